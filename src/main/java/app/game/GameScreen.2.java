package app.game;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] cacheTable;
	private static int bufferLength;
	private static int bufferLength2;
	private static byte[] IEND_TAG = "IEND".getBytes();
	private static byte[] IDAT_TAG = "IDAT".getBytes();
	private static short[][] palette;
	private static byte[] buffer = new byte[4096];
	private static byte[] frameBuffer = new byte[18749];
	private static int colorMode;
	private static int currentLevel;
	private static byte[] frameBackup = new byte[18749];
	private static boolean[] keyHeld2;
	private static VolumeControl volumeControl;
	private static Player[] players;
	private static PlayerListener playerListener = new GameSoundEventListener();
	private static int animStep4;
	private static Sound[] sounds;
	private static int cameraY;
	private static boolean hasUpdated = false;
	private static Font smallFont = Font.getFont(64, 1, 8);
	private static Font bodyFont = Font.getFont(64, 1, 0);
	private static Font fontBold = Font.getFont(64, 1, 16);
	private static Font fontSmall = Font.getFont(0, 0, 8);
	private static int textColor;
	private static int pendingKey = -1;
	private static int heldKey = -1;
	private static Graphics imageGraphics = null;
	private static int scrollOffset = 0;
	private static int scrollTarget = 0;
	private static int screenWidth = 176;
	private static int screenHeight = 208;
	private static int fadeLevel;
	private static int cardOffset;
	private static int lagAccum;
	private static int frameDelta;
	private static boolean soundOn;
	private static int flagToggleTime;
	private static boolean flagB;
	private static int coinCount2;
	private static int cursorX3;
	private static int cursorY2;
	private static int animPhase;
	private static int animTimer;
	private static int[] pressedKeys = new int[4];
	private static byte[] settings;
	private static byte[] tileData;
	private static short[] dataShorts;
	private static int[] dataIndex;
	private static boolean gameOver;
	private static DataInputStream resourceStream;
	private static String[] labels = new String[320];
	private static int[] itemCounts = new int[20];
	private static boolean[] unlocked = new boolean[110];
	private static boolean[] achieved = new boolean[20];
	private static int keyCount = 0;
	private static boolean dirty;
	private static Graphics graphics;
	private static boolean inGame2;
	public static boolean debugMode;
	private static boolean inMenu;
	private static boolean inGame3;
	private static GameScreen instance;
	private static int bonusTotal;
	private static Object keyLock = new Object();
	private static boolean autoKeyEnabled;
	private static boolean autoKeyDone;
	private static int bitState;
	private static int lastCheckTime;
	private static int checkCount;

	private static void applySoundVolume(int volume) {
		int gain;
		if(sounds != null) {
			// Example: volume 64 gives a gain of 256, which is capped at 255.
			if((gain = volume << 2) > 255) {
				gain = 255;
			}

			for(int idx = 0; idx < 12; ++idx) {
				if(sounds[idx] != null) {
					sounds[idx].setGain(gain);
				}
			}
		}

		if(animStep4 != -1) {
			setPlayerVolume(volume, dataShorts[461 + animStep4]);
		}
	}

	private static void setPlayerVolume(int level, int index) {
		if(players != null && players[index] != null)  {
			int vol;
			// level * 100 >> 6 maps 0..64 to 0..100, then * 192 >> 8 scales it by 3/4. Level 64
			// gives 100, then 75. The result is clamped to the 0..100 range that VolumeControl
			// takes.
			if((vol = (level * 100 >> 6) * 192 >> 8) > 100) {
				vol = 100;
			} else if(vol < 0) {
				vol = 0;
			}

			try {
				volumeControl = (VolumeControl)((Controllable)players[index]).getControl("VolumeControl");
				volumeControl.setLevel(vol);
			} catch (Exception ex) {
			}
		}
	}

	private static void loadSound(int idx) {
		/*
		1 - midi
		2 - Nokia Sound
		3 - wav
		4 - amr
		9 - mp3
		15 - aac
		16 - mp4
		*/
		if(!hasUpdated) {
			keyHeld2 = new boolean[2];
			players = new Player[6];
			animStep4 = -1;
			sounds = new Sound[12];
			cameraY = -1;

			for(int i1 = 0; i1 < 2; i1++) {
				keyHeld2[i1] = false;
			}

			hasUpdated = true;
		}

		// Each of the two groups is loaded only once, and keyHeld2 marks it as loaded. The group's
		// entries run from dataShorts[459 + idx] for dataShorts[457 + idx] entries.
		if(!keyHeld2[idx]) {
			short start = dataShorts[idx + 459];
			short count = dataShorts[idx + 457];
			// The stream is placed at the group's first offset, and entry data is then read back
			// to back in index order.
			openResource("s", dataIndex[start + 4]);

			for(int i1 = start; i1 < start + count; ++i1) {
				checkTiming(3, i1);
				byte type = tileData[i1 + 0];
				int size = dataIndex[i1 + 34];
				short soundIdx = dataShorts[i1 + 461];
				if(type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
					if(players[soundIdx] != null) {
						continue;
					}
				}

				if(type != 2 || sounds[soundIdx] == null) {
					byte[] data = new byte[size];

					try {
						readFully(0, size, data);
						String mime = null;
						boolean hasMime = false;
						switch(type) {
						case 1:
							mime = "audio/midi";
							hasMime = true;
							break;
						case 2:
							sounds[soundIdx] = new Sound(data, 1);
							break;
						case 3:
							mime = "audio/x-wav";
							hasMime = true;
							break;
						case 4:
							mime = "audio/amr";
							hasMime = true;
							break;
						case 9:
							mime = "audio/mpeg";
							hasMime = true;
							break;
						case 15:
							mime = "audio/aac";
							hasMime = true;
							break;
						case 16:
							mime = "audio/mp4";
							hasMime = true;
						}

						if(hasMime) {
							players[soundIdx] = Manager.createPlayer(new ByteArrayInputStream(data, 0, size), mime);
							players[soundIdx].prefetch();
							players[soundIdx].addPlayerListener(playerListener);
						}
					} catch (Exception ex) {
					}
				}
			}

			keyHeld2[idx] = true;
		}
	}

	private static void playSound(int idx, int loops) {
		byte type = tileData[idx + 0];
		// settings[0] turns sound on or off, and settings[1] is its volume. Everything else is
		// stopped first, so at most one entry plays.
		if(settings[0] != 0 && type != 0) {
			stopAllSounds();
			short sound = dataShorts[idx + 461];
			if(type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
				if(animStep4 != -1) {
					stopSound(animStep4);
				}

				try {
					setPlayerVolume(settings[1], sound);
					// A count of 1 keeps the player's single play. A count of 0 means loop
					// forever, which is -1 for setLoopCount.
					if(loops != 1) {
						if(loops == 0) {
							loops = -1;
						}

						players[sound].setLoopCount(loops);
					}

					players[sound].setMediaTime(0L);
					players[sound].start();
					Thread.sleep(100L);
				} catch (Exception ex) {
				}

				// animStep4 and cameraY hold the entry now playing through a Player and through
				// Sound, with -1 for none. stopSound acts only on these.
				animStep4 = idx;
			}

			if(type == 2) {
				if(cameraY != -1) {
					stopSound(cameraY);
				}

				try {
					sounds[sound].play(loops);
				} catch (Exception ex) {
				}

				cameraY = idx;
			}

		}
	}

	private static void stopSound(int idx) {
		short sound = dataShorts[idx + 461];
		byte type;
		if(((type = tileData[idx + 0]) == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) && idx == animStep4) {
			animStep4 = -1;

			try {
				players[sound].stop();
			} catch (Exception ex) {
			}
		}

		if(type == 2 && idx == cameraY) {
			cameraY = -1;

			try {
				sounds[sound].stop();
			} catch (Exception ex) {
			}
		}

	}

	private static void stopTrack(int idx) {
		if(keyHeld2[idx]) {
			short start = dataShorts[idx + 459];
			short count = dataShorts[idx + 457];

			for(int i1 = start; i1 < start + count; ++i1) {
				stopSound(i1);
			}

		}
	}

	private static void stopAllSounds() {
		if(hasUpdated) {
			for(int i = 0; i < 2; ++i) {
				stopTrack(i);
			}

		}
	}

	private static void drawText(int flags, String text, int x, int y, int anchor) {
		Graphics g = graphics;
		int fontId = flags & 0x7f;
		Graphics gfx = g;
		fontId &= 0x7f;
		// The font is set again only when the Graphics, the frame count or the font id changes.
		if(imageGraphics != gfx || heldKey != fadeLevel || pendingKey != fontId) {
			imageGraphics = gfx;
			heldKey = fadeLevel;
			pendingKey = fontId;
			gfx.setFont(getFont(fontId));
		}

		int color = graphics.getColor();
		graphics.setColor(textColor);
		// Flag 0x200 draws a shadow one pixel down-left, and flag 0x400 draws a four-way outline,
		// both in textColor. The text goes last, in the caller's color, so it stays on top.
		if((flags & 0x200) != 0) {
			graphics.drawString(text, x - 1, y + 1, anchor);
		}

		if((flags & 0x400) != 0) {
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y - 1, anchor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
		}

		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	private static int textWidth(int flags, String text) {
		Font font;
		return (font = getFont(flags)).stringWidth(text);
	}

	private static Font getFont(int flags) {
		int id;
		switch(id = flags & 0x7f) {
		case 0:
			return smallFont;
		case 1:
			return bodyFont;
		case 2:
			return fontBold;
		case 16:
			return fontSmall;
		default:
			return null;
		}
	}

	private static int getFontHeight(int flags) {
		int id;
		switch(id = flags & 0x7f) {
		case 0:
			return smallFont.getHeight();
		case 1:
			return bodyFont.getHeight();
		case 2:
			return fontBold.getHeight();
		case 16:
			return fontSmall.getHeight();
		default:
			return -1;
		}
	}

	private static void setClipRect(int x, int y, int w, int h) {
		scrollOffset = x;
		scrollTarget = y;
		screenWidth = w;
		screenHeight = h;
		graphics.setClip(scrollOffset, scrollTarget, screenWidth, screenHeight);
	}

	private static void drawHLine(int x1, int y, int x2) {
		if(x2 < x1) {
			int tmp = x1;
			x1 = x2;
			x2 = tmp;
		}

		// The width is x2 - x1, so x2 itself is not filled and equal ends draw nothing.
		graphics.fillRect(x1, y, x2 - x1, 1);
	}

	private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		// Sort the corners by y
		if(y2 < y1) {
			int tmpY = y2;
			y2 = y1;
			y1 = tmpY;
			int tmpX = x2;
			x2 = x1;
			x1 = tmpX;
		}

		if(y3 < y2) {
			int tmpY = y3;
			y3 = y2;
			y2 = tmpY;
			int tmpX = x3;
			x3 = x2;
			x2 = tmpX;
		}

		if(y2 < y1) {
			int tmpY = y2;
			y2 = y1;
			y1 = tmpY;
			int tmpX = x2;
			x2 = x1;
			x1 = tmpX;
		}

		// A triangle lying wholly above row 0 or below row 208 draws nothing.
		if(y3 >= 0 && y1 <= 208) {
			int dy1 = y2 - y1;
			int dy2 = y3 - y1;
			int dy3 = y3 - y2;
			int stepA = 0;
			int stepB = 0;
			int stepC = 0;
			// Edge slopes in 8-bit fixed point
			if(dy1 != 0) {
				// Example: x going from 10 to 30 over 4 rows gives (20 << 8) / 4 = 1280, which is
				// 5 pixels per row.
				stepA = (x2 - x1 << 8) / dy1;
			}

			if(dy2 != 0) {
				stepB = (x3 - x1 << 8) / dy2;
			}

			if(dy3 != 0) {
				stepC = (x3 - x2 << 8) / dy3;
			}

			int accA = 0;
			int accB = 0;

			int row;
			for(row = y1; row < y2; ++row) {
				drawHLine(x1 + (accA >> 8), row, x1 + (accB >> 8));
				accA += stepA;
				accB += stepB;
			}

			int accC = 0;

			// The lower half starts a new edge at x2, while the long edge keeps its accumulator
			// from the upper half.
			for(row = y2; row < y3; ++row) {
				drawHLine(x2 + (accC >> 8), row, x1 + (accB >> 8));
				accC += stepC;
				accB += stepB;
			}

		}
	}

	private static void resetTiming() {
		fadeLevel = 0;
		cursorY2 = 0;
		frameDelta = 0;
		lagAccum = 0;
		flagB = false;
		// This starts the smoothed clock at the current time, so the first frame after a reset
		// sees a delta near zero.
		cardOffset = (int)System.currentTimeMillis() - animTimer;

		for(int i = 0; i < 4; ++i) {
			pressedKeys[i] = 0;
		}

		soundOn = true;
		flagToggleTime = 0;
	}

	private static void updateTiming() {
		++fadeLevel;
		cursorX3 = cardOffset;
		int delta = (coinCount2 = (int)System.currentTimeMillis() - animTimer) - cursorX3;

		// Keep the times of the last four frames
		for(int i1 = 0; i1 < 3; ++i1) {
			pressedKeys[i1] = pressedKeys[i1 + 1];
		}

		pressedKeys[3] = coinCount2;
		if(cursorY2 < 4) {
			++cursorY2;
		}

		if(cursorY2 > 1) {
			// The last cursorY2 times end at index 3, so 4 - cursorY2 is the oldest one. Its span
			// is divided by the number of gaps: times 0, 40, 80, 120 give 120 / 3 = 40 ms per
			// frame.
			animPhase = (coinCount2 - pressedKeys[4 - cursorY2]) / (cursorY2 - 1);
		} else {
			animPhase = 0;
		}

		// Advance the smoothed clock by the average frame time, pulled a quarter of the way towards the real time
		frameDelta = cardOffset;
		// Example: cardOffset 1000, animPhase 50 and real time 1100 give 1050 + ((1100 - 1050) >>
		// 2) = 1062, so frameDelta is 62. The smoothed clock stays near real time without copying
		// its jitter.
		frameDelta = (cardOffset = (cardOffset += animPhase) + (coinCount2 - cardOffset >> 2)) - frameDelta;
		// delta compares real time with the smoothed clock before this update. A gap of more than
		// one second, such as after a pause or a clock jump, becomes a fixed step of 10 so the
		// game does not leap.
		if(delta < -1000 || delta > 1000) {
			frameDelta = 10;
		}

		if(frameDelta < 0) {
			frameDelta = 0;
		}

		if(inGame2) {
			lagAccum += frameDelta;
		}

		if(cardOffset - flagToggleTime > 300) {
			soundOn = !soundOn;
			flagToggleTime = cardOffset;
		}

	}

	private static void saveOptions() {
		saveRecord("ropt", settings);
	}

	private static void checkTiming(int kind, int arg) {
		if(!gameOver) {
			return;
		}

		updateTiming();
		// This runs only while gameOver is set. It waits for a repaint at most once per 400 ms of
		// smoothed time, or when that clock has gone backwards.
		if(lastCheckTime > cardOffset || cardOffset - lastCheckTime > 400) {
			++checkCount;
			waitForRepaint();
			lastCheckTime = cardOffset;
		}

		inGame3 = true;
	}

	public final void hideNotify() {
		if(autoKeyEnabled && !autoKeyDone) {
			// This queues the press of key dataShorts[18] - 50, which is stored as dataShorts[18]
			// after the shift.
			instance.keyPressed(dataShorts[18] - 50);
		}

		inGame3 = true;
		stopAllSounds();
		if(inGame2) {
			resetState2();
		}

		debugMode = true;
	}

	public final void showNotify() {
		resetKeys();
		inGame3 = true;
		inMenu = true;
		if(autoKeyEnabled && !autoKeyDone) {
			instance.keyPressed(dataShorts[18] - 50);
		}

		debugMode = false;
	}

	private static byte[] loadRecord(String name) {
		RecordStore store = null;
		byte[] data = null;

		try {
			// Store names get the prefix "a", and only record 1 is used.
			store = RecordStore.openRecordStore(new StringBuffer().append("a").append(name).toString(), false);
			data = store.getRecord(1);
		} catch (Exception ex) {
		}

		try {
			if(store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}

		return data;
	}

	private static boolean saveRecord(String name, byte[] data) {
		RecordStore store = null;
		boolean ok = true;

		try {
			store = RecordStore.openRecordStore(new StringBuffer().append("a").append(name).toString(), true);
			ByteArrayOutputStream stream;
			(stream = new ByteArrayOutputStream()).write(data, 0, data.length);
			byte[] bytes = stream.toByteArray();
			// In a new store, the first added record gets id 1, which later saves overwrite.
			if(store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception ex) {
			ok = false;
		}

		try {
			if(store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}

		return ok;
	}

	private static void closeResource() {
		if(resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception ex) {
			}

			resourceStream = null;
		}
	}

	private static void openResource(String name, long length) {
		try {
			checkTiming(4, (int)length);
			closeResource();
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/a/").append(name).toString()));

			// skip may skip fewer bytes than asked, so it repeats until the offset is reached.
			while(length > 0L) {
				length -= stream.skip(length);
			}

			resourceStream = stream;
		} catch (Exception ex) {
		}

	}

	private static void readFully(int off, int len, byte[] buf) throws IOException {
		int read;
		for(; len > 0; len -= read) {
			read = resourceStream.read(buf, off, len);
			off += read;
		}

	}

	private static byte[] loadBytes(int key, int time, int size, byte[] buf) {
		byte[] result = new byte[size];

		try {
			openResource(new StringBuffer().append("b").append(0).toString(), time);
			readFully(0, size, result);
			closeResource();
		} catch (IOException ex) {
		}

		return result;
	}

	private static short[] loadShorts(int key, int time, int size, short[] buf) {
		// size counts bytes, so size / 2 big-endian shorts are read.
		short[] result = new short[size >> 1];

		try {
			openResource(new StringBuffer().append("b").append(0).toString(), time);

			for(int k = 0; k < size >> 1; ++k) {
				result[k] = resourceStream.readShort();
			}

			closeResource();
		} catch (Exception ex) {
		}

		return result;
	}

	private static void clearStrings(int i) {
		for(int i1 = dataShorts[i + 36]; i1 < dataShorts[36 + (i + 1)]; ++i1) {
			labels[i1] = null;
		}

	}

	private static void loadStrings(int i) {
		// Group i fills labels[dataShorts[36 + i]] up to but not including labels[dataShorts[37 +
		// i]]. A non-null first slot means the group is already loaded.
		if(labels[dataShorts[i + 36]] != null) {
			return;
		}

		try {
			openResource("l", dataIndex[i + 0]);

			for(int i1 = dataShorts[i + 36]; i1 < dataShorts[36 + (i + 1)]; ++i1) {
				labels[i1] = resourceStream.readUTF();
			}

			closeResource();
		} catch (Exception ex) {
		}

	}

	private static String replacePlaceholder(String text, String value, int index) {
		int indexOf;
		if((indexOf = text.indexOf(new StringBuffer().append("%").append(index).toString())) == -1) {
			return text;
		} else {
			String result;
			// The placeholder is taken as two characters, so index is a single digit. Only its
			// first occurrence is replaced.
			return result = new StringBuffer().append(text.substring(0, indexOf)).append(value).append(text.substring(indexOf + 2, text.length())).toString();
		}
	}

	private static void resetKeys() {
		keyCount = 0;

		for(int i = 0; i < 110; ++i) {
			unlocked[i] = false;
		}

	}

	public final void keyPressed(int keyCode) {
		bonusTotal = (int)System.currentTimeMillis();
		int high;
		int low;
		synchronized(keyLock) {
			keyLock.notifyAll();
			// The range is tested under keyLock right after waking any thread waiting on it. Only
			// codes -50..59 pass, which after the +50 shift index the 110 entries of unlocked.
			high = keyCode + 50 >= 110 ? 1 : 0;
			low = keyCode < -50 ? 1 : 0;
		}

		if((high | low) != 0) {
			return;
		}

		dirty = true;
		// The queue holds at most 19 events. When it is full, resetKeys empties it and clears
		// unlocked, so pending events are dropped instead of overflowing itemCounts.
		if(keyCount >= 19) {
			resetKeys();
		}

		// Key codes are queued shifted by 50
		keyCode += 50;
		itemCounts[keyCount] = keyCode;
		achieved[keyCount] = true;
		++keyCount;
	}

	public final void keyReleased(int keyCode) {
		if(((keyCode + 50 >= 110 ? 1 : 0) | (keyCode < -50 ? 1 : 0)) != 0) {
			return;
		}

		dirty = true;
		if(keyCount >= 19) {
			resetKeys();
		}

		keyCode += 50;
		itemCounts[keyCount] = keyCode;
		achieved[keyCount] = false;
		++keyCount;
	}
}
