package app.game;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A phone for the tests: MicroEmulator without a window, running the built target/game.jad and
 * game.jar as a player's phone does. Keys go in through the display, the screen and the game's
 * state are read back.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	final List<String> requests = new ArrayList<String>();

	final RecordStoreManager records;

	private final NoUiDisplayComponent screen = new NoUiDisplayComponent();

	private final Common common;

	private final Class<?> game;

	/** Starts the game on a phone whose record stores are empty. */
	Phone() {
		this(new MemoryRecordStoreManager());
	}

	/** Starts the game again on a phone that keeps the given record stores. */
	Phone(RecordStoreManager records) {
		this(records, "target/game.jad");
	}

	/** Starts the game from another descriptor, e.g. a copy of target/game.jad with a line left out. */
	Phone(RecordStoreManager records, String jadPath) {
		this.records = records;
		// The display is held in an array so that the context, built first, can return a display
		// that itself needs the context to be built.
		final DeviceDisplay[] display = new DeviceDisplay[1];
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() {
				return screen;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display[0];
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				// Resources are read through the running MIDlet's class, so they come from
				// game.jar.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				// The request is only recorded for the tests; nothing is opened.
				requests.add(url);
				return false;
			}
		};
		display[0] = new J2SEDeviceDisplay(context);
		common = new Common(context);
		String jad = new File(jadPath).getAbsoluteFile().toURI().toString();
		// A 176x208 screen, with the descriptor given as a file URL.
		common.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "176", "208", jad)), null,
				J2SEDevice.class);
		// This is set before initMIDlet, so the game's first read of its stores already sees
		// these.
		common.setRecordStoreManager(records);
		common.initMIDlet(true);
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		try {
			// Loaded through the MIDlet's class loader, because that GameScreen holds the running
			// game's static fields.
			game = Class.forName("app.game.GameScreen", true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses and releases a key, then gives the game a few frames to take it. */
	void press(int key) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		pause(60);
		display.keyReleased(key);
		pause(250);
	}

	/**
	 * Presses a key and waits for what it does. The game drops a key that comes in while it empties
	 * its queue, so when nothing has happened after two seconds the key is pressed once more, as a
	 * player would.
	 */
	void press(int key, String what, BooleanSupplier done) {
		press(key);
		// There is one retry only: a key dropped twice still fails in waitFor after 20 s.
		long end = System.currentTimeMillis() + 2000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			pause(50);
		}
		if (!done.getAsBoolean()) {
			press(key);
		}
		waitFor(what, done);
		// Waits for the next frame, so that a following key does not arrive while the queue is
		// emptied.
		nextFrame();
	}

	void press(int... keys) {
		for (int key : keys) {
			press(key);
		}
	}

	/** Reaches the main menu as a player does: sound on at the question, then a key ends the splash. */
	void toMenu() {
		// Both flags are checked because the sound question is the confirm shown over the splash.
		waitFor("the sound question", () -> flag("confirmActive") && flag("splashActive"));
		nextFrame();
		press(LEFT_SOFT);
		waitFor("the splash", () -> flag("introStarted"));
		nextFrame();
		press(FIRE);
		waitFor("the main menu", () -> !flag("splashActive") && integer("stackTop") == 0);
		nextFrame();
	}

	/**
	 * Waits for the game's next frame. The game empties its key queue just after it shows the sound
	 * question, the main menu or a game, so a key pressed in that instant is lost; a player presses
	 * only after seeing it drawn.
	 */
	void nextFrame() {
		int frame = integer("frameCounter");
		waitFor("a frame", () -> integer("frameCounter") != frame);
	}

	/**
	 * Moves the in-game cursor the short way round its 5x5 grid of stations, which wraps at the
	 * edges, by arrows and diagonals (1, 3, 7, 9).
	 */
	void moveTo(int x, int y) {
		// The offset is wrapped into -2..2. From column 4 to column 0: floorMod(-2, 5) - 2 = 1, so
		// one step right, over the edge.
		int dx = Math.floorMod(x - integer("cursorColumn") + 2, 5) - 2;
		int dy = Math.floorMod(y - integer("cursorRow") + 2, 5) - 2;
		while (dx != 0 || dy != 0) {
			if (dx != 0 && dy != 0) {
				// A diagonal moves both ways at once, so the shorter axis is used up first and
				// arrows do the rest. From (0,0) to (2,1) this is 9 and then RIGHT.
				press(dy < 0 ? (dx < 0 ? '1' : '3') : (dx < 0 ? '7' : '9'));
			} else if (dx != 0) {
				press(dx < 0 ? LEFT : RIGHT);
			} else {
				press(dy < 0 ? UP : DOWN);
			}
			dx -= Integer.signum(dx);
			dy -= Integer.signum(dy);
		}
		// Waits here because the last press may not have been taken yet.
		waitFor("the cursor at " + x + "," + y,
				() -> integer("cursorColumn") == x && integer("cursorRow") == y);
	}

	/** The menu screen on top. */
	int screen() {
		return element("screenStack", integer("stackTop"));
	}

	/** The RGB colour of a pixel of the screen as it is now (black before the first paint). */
	int pixel(int x, int y) {
		// Not getData(): its pixel grabber copies the screen once and then returns that copy.
		J2SEMutableImage image = (J2SEMutableImage) screen.getDisplayImage();
		// The mask drops the alpha byte and leaves 0xRRGGBB.
		return image == null ? 0 : ((BufferedImage) image.getImage()).getRGB(x, y) & 0xffffff;
	}

	/** A static field of the running game's GameScreen. */
	Object get(String name) {
		try {
			Field field = game.getDeclaredField(name);
			field.setAccessible(true);
			// The target is null because the fields are static.
			return field.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	int integer(String name) {
		return ((Number) get(name)).intValue();
	}

	boolean flag(String name) {
		return ((Boolean) get(name)).booleanValue();
	}

	int element(String name, int index) {
		// Array.get boxes an element of any primitive type, which is then read as a Number.
		return ((Number) Array.get(get(name), index)).intValue();
	}

	void set(String name, Object value) {
		try {
			Field field = game.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Record 1 of one of the game's record stores, or null when there is none. */
	byte[] record(String store) {
		try {
			RecordStore open = records.openRecordStore(store, false);
			try {
				// The store is closed after reading. A missing store throws RecordStoreException,
				// which gives null.
				return open.getRecord(1);
			} finally {
				open.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			return null;
		}
	}

	/** Writes record 1 of a record store, as an earlier run of the game would have left it. */
	static void putRecord(RecordStoreManager records, String store, byte[] data) {
		try {
			RecordStore open = records.openRecordStore(store, true);
			if (open.getNumRecords() == 0) {
				// In an empty store addRecord gives id 1, the record that record() reads.
				open.addRecord(data, 0, data.length);
			} else {
				open.setRecord(1, data, 0, data.length);
			}
			open.closeRecordStore();
		} catch (RecordStoreException e) {
			throw new AssertionError(e);
		}
	}

	/** Whether the MIDlet has ended: the emulator then shows its launcher. */
	boolean destroyed() {
		// Any class other than a.S being current means the game has ended.
		return !"a.S".equals(MIDletBridge.getCurrentMIDlet().getClass().getName());
	}

	/** The platform's own pause and resume of the MIDlet. */
	void pauseApp() {
		MIDletBridge.getMIDletAccess().pauseApp();
	}

	void startApp() throws Exception {
		MIDletBridge.getMIDletAccess().startApp();
	}

	/** Ends the MIDlet as the platform does when the phone closes it. */
	void close() {
		try {
			if (MIDletBridge.getCurrentMIDlet() != null) {
				MIDletBridge.getMIDletAccess().destroyApp(true);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	void waitFor(String what, BooleanSupplier condition) {
		// Polls every 50 ms for up to 20 s, then fails, naming what it waited for.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(50);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

}
