/*
 * Checks through SilentSoundCard's clips when the game's Players start and stop. clip reads a
 * Player's private clip field by reflection. listen waits for each Player to exist, then hooks its
 * clip so each START and STOP is logged into heard with its frame position. The tests drive the
 * game with Phone and compare that log and the clips' running state: the menu music loops, the
 * level intro plays once, sound chosen off plays nothing, and pause or exit stops the music.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import org.junit.After;
import org.junit.Test;

/**
 * Music and effects as the sound card gets them: MicroEmulator plays each of the game's wav
 * Players through a Java Sound clip, here the test sound card's (SilentSoundCard).
 */
public class SoundTest {

	/**
	 * Not final: pauseAndExitStopTheMusic replaces it with a phone on the same record stores, and
	 * close then ends that newer phone.
	 */
	private Phone phone = new Phone();

	/** What the speaker was told: "id Start/Stop frame" for the clip of each listened Player id. */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	@After
	public void close() {
		phone.close();
	}

	/** The clip behind the game's Player with this id. */
	private Clip clip(int id) {
		try {
			Object player = Array.get(phone.get("players"), id);
			Field clip = player.getClass().getDeclaredField("clip");
			clip.setAccessible(true);
			return (Clip) clip.get(player);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private void listen(int... ids) {
		for (int id : ids) {
			// The players array and its entries may not exist yet, so each id is waited for before
			// its clip is hooked. Listeners run on the sound card's event thread, which is why
			// heard is a synchronized list.
			phone.waitFor("Player " + id, () -> phone.get("players") != null && Array.get(phone.get("players"), id) != null);
			clip(id).addLineListener(event -> {
				if (event.getType() == LineEvent.Type.START || event.getType() == LineEvent.Type.STOP) {
					heard.add(id + " " + event.getType() + " " + event.getFramePosition());
				}
			});
		}
	}

	@Test
	public void theMenuMusicLoopsAndAnEffectPlaysOnceInALevel() {
		listen(0);
		phone.toMenu();
		phone.waitFor("the menu music", () -> clip(0).isRunning());
		int tune = clip(0).getFrameLength();
		// The position keeps counting through the loops, so passing one tune's length proves a
		// second pass. A single Start in heard shows that looping sent no new START.
		phone.waitFor("a second pass of the tune", () -> clip(0).getLongFramePosition() > tune);
		assertEquals(Arrays.asList("0 Start 0"), heard);
		assertTrue(clip(0).isRunning());

		InterruptionTest.newGame(phone);
		assertFalse("new game stops the music", clip(0).isRunning());
		heard.clear();
		listen(1, 2, 3, 4, 5);
		int length = clip(5).getFrameLength();
		InterruptionTest.play(phone);
		// The level's intro sound (entry 22) is Player 5's: it plays to its end, once.
		phone.waitFor("the intro sound to end", () -> heard.size() == 2);
		// A Stop at exactly the clip's frame length means the sound played to its end and was not
		// cut short.
		assertEquals(Arrays.asList("5 Start 0", "5 Stop " + length), heard);
	}

	@Test
	public void soundOffPlaysNothing() {
		listen(0);
		phone.waitFor("the sound question", () -> phone.flag("confirmActive") && phone.flag("splashActive"));
		// Gives the question time to be drawn, because a key pressed while the game empties its
		// key queue is lost. The right soft key answers sound off.
		Phone.pause(300);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor("the splash", () -> phone.flag("introStarted"));
		phone.press(Phone.FIRE);
		phone.waitFor("the main menu", () -> !phone.flag("splashActive") && phone.integer("stackTop") == 0);
		assertEquals(0, phone.element("settings", 0));
		InterruptionTest.newGame(phone);
		listen(1, 2, 3, 4, 5);
		InterruptionTest.play(phone);
		Phone.pause(500);
		assertEquals(Collections.emptyList(), heard);
	}

	@Test
	public void pauseAndExitStopTheMusic() {
		phone.toMenu();
		phone.waitFor("the menu music", () -> clip(0).isRunning());
		phone.pauseApp();
		assertFalse(clip(0).isRunning());
		assertEquals("nothing playing", -1, phone.integer("playingPlayerEntry"));

		phone.close();
		phone = new Phone(phone.records);
		phone.toMenu();
		phone.waitFor("the menu music", () -> clip(0).isRunning());
		phone.press(Phone.UP, "exit selected", () -> phone.integer("selectedItem") == 6);
		phone.press(Phone.FIRE, "exit to ask first", () -> phone.flag("confirmActive"));
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("the MIDlet to end", phone::destroyed);
		assertFalse(clip(0).isRunning());
		assertEquals("the game stopped it", -1, phone.integer("playingPlayerEntry"));
	}
}
