package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The in-game menu on the right soft key, and the phone's interruptions of the game. */
public class InterruptionTest {

	private Phone phone = new Phone();

	@After
	public void close() {
		phone.close();
	}

	/** From the main menu into the first world's first level: tutorial off in the options, new game, first world. */
	static void newGame(Phone phone) {
		// Options, tutorial off, then back with the right soft key. The menu keeps options
		// selected, so up then reaches new game.
		phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT);
		// New game opens the world select on play tutorial, and down selects world 1.
		phone.press(Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		phone.waitFor("the game", () -> phone.flag("inGame"));
	}

	/** Through the story, the level map and the goal, until the level's clock runs. */
	static void play(Phone phone) {
		// Story, level map and goal popup, each left with fire.
		for (int screen : new int[] { 7, 6, 5 }) {
			phone.waitFor("screen " + screen, () -> phone.integer("gameState") == screen);
			phone.press(Phone.FIRE);
		}
		// A clock above zero shows the level runs, not only that its state is set.
		phone.waitFor("the level's clock", () -> phone.flag("clockRunning") && phone.integer("levelTime") > 0);
	}

	/** Waits for the menu to show the screen, as the game takes a key within a few frames. */
	private void waitForScreen(String what, int screen) {
		phone.waitFor(what, () -> phone.screen() == screen);
	}

	/** The level's clock does not move for half a second. */
	private void assertClockStands() {
		int clock = phone.integer("levelTime");
		Phone.pause(500);
		assertEquals("the clock stands", clock, phone.integer("levelTime"));
	}

	/** The same level runs on from where its clock stopped. */
	private void assertRunsOnFrom(int clock) {
		phone.waitFor("the level", () -> phone.flag("inGame"));
		assertEquals(1, phone.integer("stage"));
		phone.waitFor("the clock to run", () -> phone.integer("levelTime") != clock);
		int now = phone.integer("levelTime");
		// Above the stopped clock and under a second past it, so the clock neither restarted nor
		// counted the stop.
		assertTrue("goes on from " + clock + ", not " + now, now > clock && now < clock + 1000);
	}

	@Test
	public void rightSoftKeyAndPhoneInterruptionsStopTheLevelWhichResumesWhereItWas() throws Exception {
		phone.toMenu();
		newGame(phone);
		play(phone);
		phone.press(Phone.RIGHT_SOFT);
		waitForScreen("the in-game menu", 2);
		assertFalse(phone.flag("inGame"));
		// Resume, options, help, main menu.
		assertArrayEquals(new int[] { 10, 2, 3, 11 }, MenuTest.items(phone));
		int clock = phone.integer("levelTime");
		assertClockStands();
		// Down to options. Back returns with options still selected, so down then reaches help.
		phone.press(Phone.DOWN, Phone.FIRE);
		waitForScreen("options", 1);
		phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
		waitForScreen("help", 3);
		phone.press(Phone.RIGHT_SOFT);
		waitForScreen("back in the in-game menu", 2);
		assertEquals(clock, phone.integer("levelTime"));
		// Help is on row 2, so up twice reaches resume.
		phone.press(Phone.UP, Phone.UP, Phone.FIRE);
		assertRunsOnFrom(clock);

		// A call comes in: the game pauses and shows its menu, and stays so until the phone resumes it.
		phone.pauseApp();
		assertTrue(phone.flag("paused"));
		assertFalse(phone.flag("inGame"));
		clock = phone.integer("levelTime");
		assertClockStands();
		phone.startApp();
		// The pause must not come back after the phone has resumed the game.
		Phone.pause(300);
		assertFalse("resumed for good", phone.flag("paused"));
		waitForScreen("the in-game menu on resume", 2);
		phone.press(Phone.FIRE);
		assertRunsOnFrom(clock);

		// Up from resume wraps to the main menu item on the last row.
		phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
		waitForScreen("the main menu", 0);
		assertFalse(phone.flag("gameStarted"));
	}

	@Test
	public void anInterruptionKeepsTheSoundQuestionButEndsTheSplash() throws Exception {
		phone.waitFor("the sound question", () -> phone.flag("confirmActive") && phone.flag("splashActive"));
		Phone.pause(300);
		phone.pauseApp();
		phone.startApp();
		Phone.pause(500);
		assertTrue("the question waits for its answer", phone.flag("confirmActive") && phone.flag("splashActive"));
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("the splash", () -> phone.flag("introStarted"));
		// hideNotify queues the select key, which ends the splash (else 7 s long) when the game runs.
		phone.pauseApp();
		Phone.pause(500);
		phone.startApp();
		Phone.pause(500);
		assertFalse("the splash ended", phone.flag("splashActive"));
		phone.waitFor("the main menu", () -> phone.integer("stackTop") == 0);
		assertEquals("sound stays on", 1, phone.element("settings", 0));
	}
}
