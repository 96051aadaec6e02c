package app.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A stand-in for the phone's sound card, for the tests: this machine has none, and MicroEmulator
 * plays MMAPI wav players through a Java Sound Clip. Registered in META-INF/services, it gives one
 * mixer whose clips take the data and keep a clip's state (open, running, loop count, position,
 * time passing at the data's frame rate) and send START and STOP as a real clip does: on its own
 * event thread, START when it starts and STOP when it is stopped or has played to its end (OPEN
 * and CLOSE too). It plays nothing. Calls nobody makes throw UnsupportedOperationException or give
 * trivial answers.
 */
public final class SilentSoundCard extends MixerProvider {

	private static final Mixer.Info INFO = new Mixer.Info("Silent sound card", "tests", "plays nothing", "1") {
	};

	/** One thread sends the events and ends the plays, as Java Sound's event dispatcher does. */
	private static final ScheduledExecutorService EVENTS = new ScheduledThreadPoolExecutor(1, task -> {
		Thread thread = new Thread(task, "Silent sound card events");
		thread.setDaemon(true);
		return thread;
	});

	private static final Mixer MIXER = new Card();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		// null is taken to mean this card, as it has only one mixer.
		if (info != null && info != INFO) {
			throw new IllegalArgumentException("not this card's mixer: " + info);
		}
		return MIXER;
	}

	/** The card and its clips have no controls (no volume, no pan). */
	private abstract static class WithoutControls implements Line {

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls");
		}
	}

	private static final class Card extends WithoutControls implements Mixer {

		private final Line.Info clips = new Line.Info(Clip.class);

		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] { clips };
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[0];
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo();
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			return info.getLineClass() == Clip.class;
		}

		public Line getLine(Line.Info info) {
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException("only clips: " + info);
			}
			// A new clip each time, so every Player has a state of its own.
			return new SilentClip();
		}

		public int getMaxLines(Line.Info info) {
			// NOT_SPECIFIED means any number of clips.
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		public Line[] getSourceLines() {
			throw new UnsupportedOperationException();
		}

		public Line[] getTargetLines() {
			throw new UnsupportedOperationException();
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new UnsupportedOperationException();
		}

		public void unsynchronize(Line[] lines) {
			throw new UnsupportedOperationException();
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}

		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}

		public void open() {
		}

		public void close() {
		}

		public boolean isOpen() {
			return true;
		}

		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	/**
	 * A clip as Java Sound's own: start and stop act only while it is open, loop(count) sets the
	 * count and starts, a play without loops stops by itself at the end of the data.
	 */
	private static final class SilentClip extends WithoutControls implements Clip {

		private final List<LineListener> listeners = new ArrayList<LineListener>();

		private AudioFormat format;

		private int frames;

		private boolean open;

		private boolean running;

		private int loops;

		/** The frame the play started from, and when; the position while stopped. */
		private long startFrame;

		private long startNanos;

		private ScheduledFuture<?> end;

		public synchronized void open(AudioInputStream stream) throws IOException {
			if (open) {
				throw new IllegalStateException("Clip is already open");
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads to the end of the stream; the bytes are kept only to count the frames.
			for (int n; (n = stream.read(buffer)) > 0;) {
				data.write(buffer, 0, n);
			}
			format = stream.getFormat();
			// A partial frame at the end is dropped: with 4-byte frames, 1001 bytes give 250
			// frames.
			frames = data.size() / format.getFrameSize();
			startFrame = 0;
			loops = 0;
			open = true;
			send(LineEvent.Type.OPEN);
		}

		public void open(AudioFormat format, byte[] data, int offset, int size) {
			throw new UnsupportedOperationException();
		}

		public void open() {
			throw new IllegalArgumentException("illegal call to open() in interface Clip");
		}

		public synchronized void close() {
			if (open) {
				// Stops first, so listeners get STOP before CLOSE.
				stop();
				open = false;
				startFrame = 0;
				send(LineEvent.Type.CLOSE);
			}
		}

		public synchronized boolean isOpen() {
			return open;
		}

		public synchronized void start() {
			if (open && !running) {
				// START is sent before play(), so the event carries the frame play starts from
				// rather than a moving position.
				send(LineEvent.Type.START);
				play();
			}
		}

		public synchronized void stop() {
			if (open && running) {
				// Halts first, so STOP carries the frozen position, which is the data's end when
				// the clip played out.
				halt();
				send(LineEvent.Type.STOP);
			}
		}

		/** Runs from startFrame; unless it loops for ever, it stops by itself after its plays. */
		private void play() {
			running = true;
			startNanos = System.nanoTime();
			if (loops != LOOP_CONTINUOUSLY) {
				// The frames left in this pass plus those of the loops still to come. 1000 frames
				// from frame 200 with 2 loops gives 800 + 2000 = 2800, which is 350 ms at 8000 Hz.
				long left = frames - startFrame + (long) loops * frames;
				end = EVENTS.schedule(this::playedToTheEnd, micros(left), TimeUnit.MICROSECONDS);
			}
		}

		private void halt() {
			startFrame = getLongFramePosition();
			running = false;
			if (end != null) {
				// cancel(false) does not stop an end that is already running, so playedToTheEnd
				// checks running again.
				end.cancel(false);
				end = null;
			}
		}

		private synchronized void playedToTheEnd() {
			if (running) {
				stop();
				// Loops are cleared, so a later start() plays the data once.
				loops = 0;
			}
		}

		public synchronized void loop(int count) {
			// The count is the number of repeats after the first pass. LOOP_CONTINUOUSLY schedules
			// no end.
			loops = count;
			start();
		}

		/** Moves the position; a running clip goes on from there without events. */
		public synchronized void setFramePosition(int frame) {
			boolean wasRunning = running;
			if (wasRunning) {
				halt();
			}
			// Clamped to 0..frames.
			startFrame = Math.max(0, Math.min(frame, frames));
			if (wasRunning) {
				play();
			}
		}

		public void setMicrosecondPosition(long micros) {
			// For example, 500000 µs at 8000 Hz is frame 4000.
			setFramePosition((int) (micros * (double) format.getFrameRate() / 1000000));
		}

		/** The frames played: as Java Sound's clip, it counts on through the loops. */
		public synchronized long getLongFramePosition() {
			if (!running) {
				return startFrame;
			}
			// The time since the start times the frame rate: 0.5 s at 8000 Hz adds 4000 frames.
			long played = startFrame + (long) ((System.nanoTime() - startNanos) / 1e9 * format.getFrameRate());
			// Held at frames x (loops + 1), the end of the last pass, until playedToTheEnd stops
			// the clip.
			return loops == LOOP_CONTINUOUSLY ? played : Math.min(played, (long) frames * (loops + 1));
		}

		public int getFramePosition() {
			return (int) getLongFramePosition();
		}

		public long getMicrosecondPosition() {
			return micros(getLongFramePosition());
		}

		private long micros(long frameCount) {
			return (long) (frameCount * 1000000.0 / format.getFrameRate());
		}

		public synchronized boolean isRunning() {
			return running;
		}

		public synchronized boolean isActive() {
			return running;
		}

		public int getFrameLength() {
			return frames;
		}

		public long getMicrosecondLength() {
			return micros(frames);
		}

		public AudioFormat getFormat() {
			return format;
		}

		public void flush() {
		}

		public void drain() {
			throw new UnsupportedOperationException();
		}

		public void setLoopPoints(int start, int end) {
			throw new UnsupportedOperationException();
		}

		public int available() {
			return 0;
		}

		public int getBufferSize() {
			return frames * format.getFrameSize();
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}

		public Line.Info getLineInfo() {
			return new DataLine.Info(Clip.class, format);
		}

		public synchronized void addLineListener(LineListener listener) {
			listeners.add(listener);
		}

		public synchronized void removeLineListener(LineListener listener) {
			listeners.remove(listener);
		}

		/** Sends the event to the listeners of the moment, later, on the event thread. */
		private void send(LineEvent.Type type) {
			// The position is taken now, not when the event is sent.
			LineEvent event = new LineEvent(this, type, getLongFramePosition());
			// The listeners are copied now, so adds and removes after this do not change who gets
			// the event, and the event thread never goes through the live list.
			List<LineListener> to = new ArrayList<LineListener>(listeners);
			EVENTS.execute(() -> {
				for (LineListener listener : to) {
					listener.update(event);
				}
			});
		}
	}
}
