package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** A new game: world select, story, level map, intro popup, the tutorial and the high-score entry. */
public class NewGameTest {

	private Phone phone = new Phone();

	@After
	public void close() {
		phone.close();
	}

	private void waitState(String what, int state) {
		// A state number counts only while inGame is set, so both are checked.
		phone.waitFor(what, () -> phone.flag("inGame") && phone.integer("gameState") == state);
	}

	private int setting(int i) {
		return phone.element("settings", i);
	}

	private int itemState(int item) {
		// Each item takes four shorts from index 561 and its state is the third; the tests read 0
		// as open and 1 as greyed. Item 20, for example, is read at index 643.
		return phone.element("dataShorts", 561 + 4 * item + 2);
	}

	@Test
	public void newGameGoesThroughWorldSelectStoryMapAndGoalToPlayAndToTheNextLevel() {
		phone.toMenu();
		// Options, tutorial (under volume) off, back.
		phone.press(Phone.DOWN, Phone.LEFT_SOFT, Phone.DOWN, Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
		assertEquals(0, setting(4));
		phone.press(Phone.UP, Phone.LEFT_SOFT);
		assertEquals("world select", 10, phone.element("screenStack", phone.integer("stackTop")));
		assertArrayEquals(new int[] { 19, 20, 21, 22, 23 }, MenuTest.items(phone));
		// Only the first world is open on a new phone; the others are greyed and skipped.
		assertEquals(1, setting(7));
		assertArrayEquals(new int[] { 0, 1, 1, 1 }, new int[] { itemState(20), itemState(21), itemState(22), itemState(23) });
		// DOWN from index 0 goes to 1, then wraps back to 0 past the greyed rows 2 to 4.
		phone.press(Phone.DOWN);
		assertEquals(1, phone.integer("selectedItem"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.integer("selectedItem"));
		// Index 1 is the open world, so the game starts at stage 1.
		phone.press(Phone.DOWN, Phone.LEFT_SOFT);

		waitState("the story", 7);
		assertEquals(1, phone.integer("stage"));
		assertEquals(404, phone.integer("storyFrame"));
		phone.press(Phone.FIRE);
		waitState("the level map", 6);
		phone.press(Phone.FIRE);
		waitState("the level intro", 5);
		assertEquals(0, phone.integer("popupId"));
		assertTrue(phone.get("message").toString().endsWith("Goal: 60"));
		phone.press(Phone.FIRE);
		waitState("play", 1);
		assertFalse("no tutorial", phone.flag("tutorialActive"));
		assertTrue(phone.flag("clockRunning"));

		// Set-up, as if levels 1 to 10 were won and level 11 now ends at its goal: a long way by play.
		phone.set("stage", 11);
		phone.set("earnedCoins", 110);
		// With the time at its limit the level ends now, and the coins set just before count in
		// the result.
		phone.set("levelTime", phone.integer("levelTimeLimit"));
		waitState("the result", 3);
		// FIRE waits until popup 1 is up, so that it acts on the figures.
		phone.waitFor("the result figures", () -> phone.integer("popupId") == 1);
		phone.press(Phone.FIRE);
		// Reaching level 12 opens the second world, and the map shows the way on.
		waitState("the level map", 6);
		assertEquals(12, phone.integer("stage"));
		// Setting 7 is the number of open worlds: one on a new phone, two now.
		assertEquals(2, setting(7));
		phone.press(Phone.FIRE);
		waitState("the intro of level 12", 5);
		assertTrue(phone.get("message").toString().endsWith("Goal: 115"));

		// To the main menu; a new game now asks first, as level 12 was saved, and opens world 2.
		phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.LEFT_SOFT);
		phone.waitFor("the main menu", () -> !phone.flag("inGame") && phone.integer("stackTop") == 0);
		assertArrayEquals(new int[] { 0, 1, 2, 3, 15, 4, 6, 5 }, MenuTest.items(phone));
		phone.press(Phone.DOWN, Phone.LEFT_SOFT);
		assertTrue(phone.flag("confirmActive"));
		assertEquals(((String[]) phone.get("labels"))[63], phone.get("confirmText"));
		phone.press(Phone.LEFT_SOFT);
		assertEquals(10, phone.element("screenStack", phone.integer("stackTop")));
		// Items 20 and 21 are open now, and 22 and 23 are still greyed.
		assertArrayEquals(new int[] { 0, 0, 1, 1 }, new int[] { itemState(20), itemState(21), itemState(22), itemState(23) });
	}

	/** Presses select while the tutorial text is up, which closes it or goes on to the next step. */
	private void next() {
		int step = phone.integer("tutorialStep");
		phone.press(Phone.FIRE);
		// Either the text closes or the press moves on a step; both mean the key was taken.
		phone.waitFor("the text to close", () -> !phone.flag("canAdvance") || phone.integer("tutorialStep") != step);
	}

	/**
	 * Waits for step n and then for the next frame: a step reached by a key press is shown before
	 * the game empties its key queue, and a key pressed in between would be lost.
	 */
	private void step(int n) {
		phone.waitFor("tutorial step " + n, () -> phone.integer("tutorialStep") == n && phone.flag("canAdvance"));
		int time = phone.integer("gameTime");
		phone.waitFor("a frame", () -> phone.integer("gameTime") != time);
		// Step n shows label 86 + n, so step 3 shows label 89.
		assertEquals(((String[]) phone.get("labels"))[86 + n], phone.get("message"));
	}

	/** Set-up: the station's food is done now instead of 5 s later (the cooking is not under test). */
	private void doneNow(String cooking, String readyTimes) {
		// Element 0 of the station array is -1 while the station is empty, so the ready time is
		// moved only once the food is in.
		phone.waitFor("the cooking", () -> phone.element(cooking, 0) != -1 && phone.integer("eventCount") == 0);
		((int[]) phone.get(readyTimes))[0] = phone.integer("gameTime");
	}

	/** Level 1 after a new game: the story, the level map and the level's intro, each left by a key. */
	private void toLevelOne() {
		waitState("the story", 7);
		phone.press(Phone.FIRE);
		waitState("the level map", 6);
		phone.press(Phone.FIRE);
		waitState("the level intro", 5);
		phone.press(Phone.FIRE);
	}

	@Test
	public void theTutorialIsPlayedStepByStepToItsEnd() {
		phone.toMenu();
		phone.press(Phone.LEFT_SOFT);
		toLevelOne();
		step(0);
		assertTrue(phone.flag("tutorialActive"));
		phone.press(Phone.FIRE);
		step(1); // the grill (cursor cell 2,0)
		next();
		phone.moveTo(2, 0);
		phone.press(Phone.FIRE);
		step(2); // its menu is open; only the first item is taken
		next();
		// RIGHT then FIRE takes another item, which step 2 refuses, so the step stays at 2.
		phone.press(Phone.RIGHT, Phone.FIRE);
		assertEquals(2, phone.integer("tutorialStep"));
		// LEFT goes back to the first item, which is taken.
		phone.press(Phone.LEFT, Phone.FIRE);
		step(3);
		next();
		doneNow("grillCookingItem", "grillReadyTime");
		step(4); // cooked
		next();
		phone.press(Phone.FIRE);
		step(5);
		next();
		phone.waitFor("a customer", () -> phone.element("slotStates", 0) == 1);
		phone.moveTo(0, 4);
		phone.press(Phone.FIRE);
		step(6);
		next();
		step(7); // the order
		// Steps 7 and 8 move on by FIRE itself, with no text to close first.
		phone.press(Phone.FIRE);
		step(8);
		phone.press(Phone.FIRE);
		step(9); // the trash
		next();
		phone.moveTo(4, 1);
		phone.press(Phone.FIRE);
		step(10);
		next();
		phone.moveTo(2, 0);
		// Opens the grill's menu again and takes the item three to the right of the first.
		phone.press(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		step(11);
		next();
		doneNow("grillCookingItem", "grillReadyTime");
		step(12);
		next();
		phone.press(Phone.FIRE);
		step(13);
		next();
		phone.press(Phone.LEFT);
		assertEquals("only up is taken", 13, phone.integer("tutorialStep"));
		phone.press(Phone.UP);
		step(14);
		phone.press(Phone.FIRE);
		step(15); // the mixer
		next();
		phone.moveTo(2, 4);
		phone.press(Phone.FIRE);
		step(16);
		next();
		phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		step(17);
		next();
		doneNow("mixerColor", "mixerReadyTime");
		step(18);
		next();
		phone.press(Phone.FIRE);
		step(19);
		next();
		phone.moveTo(0, 4);
		phone.press(Phone.FIRE);
		step(20); // served
		next();
		step(21);
		next();
		phone.press(Phone.FIRE);
		step(22); // paid
		next();
		step(23);
		next();
		step(24);
		phone.press(Phone.FIRE);
		phone.waitFor("the end of the tutorial", () -> !phone.flag("tutorialActive"));
		assertEquals(25, phone.integer("tutorialStep"));
		assertTrue("the level goes on", phone.flag("clockRunning"));
		assertEquals(1, phone.integer("gameState"));
		// Tutorial off and done, in the options record.
		assertEquals(0, setting(4));
		assertEquals(1, setting(5));
		// The options are saved: byte 4 of the options record is the same as setting 4.
		assertEquals(0, record("aropt")[4]);
	}

	private byte[] record(String name) {
		try {
			RecordStore store = phone.records.openRecordStore(name, false);
			return store.getRecord(1);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * From the main menu, starts the given world and loses its first level on the last life: the
	 * game is over. Set-up: the worlds are open and the tutorial is done (a long way by play), and
	 * then the last life and the level's time run out at once instead of in 4 x 90 s.
	 */
	private void gameOverIn(int world) {
		((byte[]) phone.get("settings"))[7] = 4;
		((byte[]) phone.get("settings"))[4] = 0;
		phone.press(Phone.LEFT_SOFT);
		// World w is at index w + 1 of the world select, so it takes w + 1 presses from index 0;
		// world 1 takes two.
		for (int i = 0; i <= world; i++) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.LEFT_SOFT);
		// Only the first world shows the story and the level map. The others open on the level
		// intro and then the shop, which the left soft key leaves.
		if (world == 0) {
			toLevelOne();
		} else {
			waitState("the level intro", 5);
			phone.press(Phone.FIRE);
			waitState("the shop", 10);
			phone.press(Phone.LEFT_SOFT);
		}
		waitState("play", 1);
		// With one life left, the time at its limit fails the level and ends the game.
		phone.set("lives", 1);
		phone.set("levelTime", phone.integer("levelTimeLimit"));
		waitState("the level failed", 9);
		// FIRE waits for popup 4, so that it goes to that popup.
		phone.waitFor("the last life's popup", () -> phone.integer("popupId") == 4);
		phone.press(Phone.FIRE);
	}

	/** Waits for the name entry and for its first frame, after which no key is dropped. */
	private void nameEntry() {
		phone.waitFor("the name entry", () -> phone.flag("inTextLoop"));
		// The name entry runs its own loop, so a frame is seen here on smoothedClock.
		int time = phone.integer("smoothedClock");
		phone.waitFor("a frame", () -> phone.integer("smoothedClock") != time);
	}

	private String[] names = new String[20];

	/**
	 * The names go into the names field, so callers read names only after this call.
	 */
	private int[] scoreTable() throws Exception {
		// The record is read as 50 ints and then 20 UTF names; a shorter record makes readInt or
		// readUTF throw EOFException.
		DataInputStream table = new DataInputStream(new ByteArrayInputStream(record("a4200")));
		int[] numbers = new int[50];
		for (int i = 0; i < 50; i++) {
			numbers[i] = table.readInt();
		}
		for (int i = 0; i < 20; i++) {
			names[i] = table.readUTF();
		}
		return numbers;
	}

	@Test
	public void aGoodScoreAtGameOverAsksForANameAndEntersItInTheTable() throws Exception {
		phone.toMenu();
		// World 2 starts at level 13 with 120 * 9 coins, which are also the score.
		gameOverIn(1);
		nameEntry();
		assertEquals(1080, phone.integer("totalScore"));
		assertEquals("", phone.get("playerName"));
		// B, O, B; the right key moves on to a second B; T is deleted; Y.
		phone.press('2', '2', '6', '6', '6', '2', '2', Phone.RIGHT, '2', '2', '8');
		assertEquals("BOBBT", phone.get("playerName"));
		phone.press(Phone.RIGHT_SOFT, '9', '9', '9');
		assertEquals("BOBBY", phone.get("playerName"));
		phone.press(Phone.FIRE);
		phone.waitFor("the high scores", () -> !phone.flag("inTextLoop") && !phone.flag("inGame")
				&& phone.element("screenStack", phone.integer("stackTop")) == 5);
		// 1080 goes above the last default row, 1000, which drops out.
		int[] table = scoreTable();
		// Index 9 is the last score row, and 1080 enters there.
		assertEquals(1080, table[9]);
		assertEquals(10, table[19]);
		assertEquals("BOBBY", names[9]);

		// The next good score offers the kept name. World 3: 180 * 9 * 2 coins.
		phone.press(Phone.RIGHT_SOFT);
		gameOverIn(2);
		nameEntry();
		assertEquals("BOBBY", phone.get("playerName"));
		phone.press(Phone.FIRE);
		phone.waitFor("the end of the name entry", () -> !phone.flag("inTextLoop"));
		table = scoreTable();
		// 3240 enters at index 5 and the rows below move down one: 1080 leaves index 9 and 1500
		// takes its place.
		assertArrayEquals(new int[] { 5000, 4000, 3240, 3000 }, Arrays.copyOfRange(table, 3, 7));
		assertEquals("BOBBY", names[5]);
		assertEquals(1500, table[9]);
	}

	@Test
	public void aScoreNotAboveTheLastRowAsksNoName() throws Exception {
		phone.toMenu();
		// The first world's game over scores no more than the last row's 1000, so no name is asked
		// and the table stays as it was.
		gameOverIn(0);
		phone.waitFor("the main menu", () -> !phone.flag("inGame"));
		assertFalse(phone.flag("inTextLoop"));
		assertEquals(0, phone.integer("stackTop"));
		assertEquals(1000, scoreTable()[9]);
		assertEquals("Jill", names[9]);
		String[] stores = phone.records.listRecordStores();
		// listRecordStores gives null when there is no store at all, hence the null check.
		assertFalse("no name kept", stores != null && Arrays.asList(stores).contains("ahsname"));
	}

	@Test
	public void turningTheTutorialOffInTheGameMenuEndsIt() {
		phone.toMenu();
		phone.press(Phone.LEFT_SOFT);
		toLevelOne();
		step(0);
		// Menu, options, tutorial: off, back, resume.
		phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.LEFT_SOFT, Phone.DOWN, Phone.LEFT_SOFT);
		assertEquals(0, setting(4));
		assertFalse(phone.flag("tutorialActive"));
		// Goes back to play from the game menu.
		phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.LEFT_SOFT);
		waitState("play", 1);
		assertFalse(phone.flag("tutorialActive"));
		assertTrue(phone.flag("clockRunning"));
	}
}
