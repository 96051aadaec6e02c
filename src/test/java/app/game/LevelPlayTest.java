package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * A level played by keys (cursor, stations, customers, clock and result), the shop between levels,
 * and the saved game continued after a restart.
 */
public class LevelPlayTest {

	/** The yellow of the cursor's corners and the cell markers (placeholder frames 136 to 143). */
	private static final int MARKER = 0xffd339;

	private Phone phone = new Phone();

	@After
	public void close() {
		phone.close();
	}

	/**
	 * True only while the game runs in this state: 1 play, 3 won, 5 goal popup, 6 level map, 7
	 * story, 9 failed, 10 shop.
	 */
	private boolean state(int state) {
		return phone.flag("inGame") && phone.integer("gameState") == state;
	}

	/** From the main menu: tutorial off in the options, then New game opens the world select. */
	private void toWorldSelect() {
		// Each press waits for its effect, so the next key is not lost while the game handles the
		// last.
		phone.press(Phone.DOWN, "options selected", () -> phone.integer("selectedItem") == 1);
		phone.press(Phone.FIRE, "the options", () -> phone.screen() == 1);
		phone.press(Phone.DOWN, "tutorial selected", () -> phone.integer("selectedItem") == 1);
		phone.press(Phone.FIRE, "tutorial off", () -> phone.element("settings", 4) == 0);
		phone.press(Phone.RIGHT_SOFT, "the main menu", () -> phone.screen() == 0);
		phone.press(Phone.UP, "new game selected", () -> phone.integer("selectedItem") == 0);
		phone.press(Phone.FIRE, "the world select", () -> phone.screen() == 10);
	}

	/** From the main menu to the shop before level 13, the first of world 2, which the player has unlocked. */
	private void toShopOfWorldTwo() {
		((byte[]) phone.get("settings"))[7] = 2; // world 2 unlocked: a long game reached level 12
		toWorldSelect();
		// From play tutorial on row 0, two presses down reach world 2, which the unlock makes
		// selectable.
		phone.press(Phone.DOWN, Phone.DOWN);
		phone.press(Phone.FIRE, "the goal popup of level 13", () -> state(5));
		assertEquals(13, phone.integer("stage"));
		assertEquals("the world's start money", 1080, phone.integer("coinCount"));
		phone.press(Phone.FIRE, "the shop", () -> state(10));
	}

	/** Fire on the station under the cursor opens its menu (1 grill, 2 mixer); right n times, fire takes entry n. */
	private void choose(int menu, int n) {
		phone.press(Phone.FIRE, "the station's menu", () -> phone.integer("dialogKind") == menu);
		// The menu opens on entry 0, so n presses reach entry n.
		for (int i = 0; i < n; i++) {
			phone.press(Phone.RIGHT);
		}
		// Every press must be counted before the confirm, else fire takes an earlier entry.
		phone.waitFor("entry " + n, () -> phone.integer("dialogSelection") == n);
		// A menu takes no confirm in its first 200 ms, as a player's quick double press.
		phone.waitFor("the menu to take a confirm",
				() -> phone.integer("gameTime") >= phone.integer("lastConfirmTime") + 200);
		phone.press(Phone.FIRE, "the menu closed", () -> phone.integer("dialogKind") == -1);
	}

	/** What customer c ordered, or the dish in the cook's hands: {base, topping}. */
	private int[] dish(int pair) {
		// Items take two places each, and only the first of each pair is read.
		return new int[] { phone.element("itemBase", 2 * pair), phone.element("itemTopping", 2 * pair) };
	}

	/** Waits until the cook is at the station and it works, then shortens only the waiting for it to finish. */
	private void cookFaster(String end, int leftMillis) {
		// Only element 0 of the end times is moved.
		phone.waitFor("the cook at the station", () -> !phone.flag("walking") && phone.integer("eventCount") == 0);
		((int[]) phone.get(end))[0] = phone.integer("gameTime") + leftMillis;
	}

	private void takeFromGrill() {
		phone.moveTo(2, 0);
		// -1 means nothing is cooked yet.
		phone.waitFor("the food cooked", () -> phone.element("grillItem", 0) != -1);
		phone.press(Phone.FIRE, "the food taken", () -> phone.integer("heldItem") != -1);
	}

	/** The mixer (2,4) adds the topping to the food in hand; the dish is taken out again. */
	private void mix(int topping) {
		phone.moveTo(2, 4);
		choose(2, topping);
		phone.waitFor("the mixer at work", () -> phone.element("mixerColor", 0) == topping);
		cookFaster("mixerReadyTime", 600);
		phone.waitFor("the drink", () -> phone.element("mixerColor", 0) == -1);
		phone.press(Phone.FIRE, "the dish taken", () -> phone.integer("heldItem") != -1);
	}

	/** Customer c waits at (0, 4 - c). */
	private void serve(int c, int[] order) {
		assertArrayEquals("the dish is the order", order, dish(phone.integer("heldItem")));
		phone.moveTo(0, 4 - c);
		// Slot state 4 means served. The customer pays later.
		phone.press(Phone.FIRE, "customer " + c + " served", () -> phone.element("slotStates", c) == 4);
	}

	private void takeMoney(int c) {
		// Read before fire, so the wait sees the payment added.
		int coins = phone.integer("coinCount");
		phone.moveTo(0, 4 - c);
		// State 5 is paying, and fire before it takes nothing.
		phone.waitFor("customer " + c + " paying", () -> phone.element("slotStates", c) == 5);
		phone.press(Phone.FIRE, "customer " + c + " paid", () -> phone.integer("coinCount") > coins);
	}

	private int score() {
		// For example, the failed level 1 gives 0 + 0 - 50 - 0 = -50.
		return phone.integer("earnedCoins") + phone.integer("tipCoins") - phone.integer("lostCoins") - phone.integer("wastedCoins");
	}

	private String message() {
		return (String) phone.get("message");
	}

	private byte[] record(String name) throws Exception {
		// Only record 1 is read, and the store is closed even when the read fails.
		RecordStore store = phone.records.openRecordStore(name, false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	/** From the main menu through the story, the level map and the goal popup to the play of level 1. */
	private void playLevelOne() {
		toWorldSelect();
		// Row 1 of the world select is world 1.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE, "the story", () -> state(7));
		phone.press(Phone.FIRE, "the level map", () -> state(6));
		phone.press(Phone.FIRE, "the goal popup", () -> state(5));
		// Level 1's goal of 60 coins is two dishes at 30 each.
		assertTrue(message(), message().endsWith("Goal: 60"));
		phone.press(Phone.FIRE, "play", () -> state(1));
		assertEquals("a 90 s clock", 90000, phone.integer("levelTimeLimit"));
	}

	/**
	 * Level 1 played by keys: two customers come and order, their dishes are cooked on the grill and
	 * mixer and served, they pay with tips; when the clock is up and they are gone the level is won,
	 * the result shows its figures, and the level map, the goal of level 2, the shop and level 2
	 * follow. Shortened with phone.set, waits only: the 90 s clock (set to its end once both customers
	 * are in, so no more come), the first grill run and both mixer runs. The game's code ends them.
	 */
	@Test
	public void playsLevelOneByKeysToTheResultAndTheNextLevel() {
		phone.toMenu();
		playLevelOne();
		// The middle row's empty cells are marked as the mixers' row is: markers hang below the
		// cursor's corners.
		phone.moveTo(1, 2);
		phone.waitFor("a marker below the cursor's right corner", () -> phone.pixel(80, 103) == MARKER);
		phone.moveTo(0, 4);
		phone.waitFor("the first customer", () -> phone.element("slotStates", 0) == 1);
		// Customers start coming 4 s into the level.
		assertTrue("comes after 4 s", phone.integer("gameTime") >= 4000);
		phone.press(Phone.FIRE, "the first customer ordering", () -> phone.element("slotStates", 0) >= 2);
		phone.waitFor("the second customer", () -> phone.element("slotStates", 1) == 1);
		assertTrue("the clock runs", phone.integer("levelTime") > 4000);
		// With the clock at its end no more customers come, and the level ends once both are gone.
		phone.set("levelTime", phone.integer("levelTimeLimit"));
		phone.moveTo(0, 3);
		phone.press(Phone.FIRE, "the second customer ordering", () -> phone.element("slotStates", 1) >= 2);
		phone.waitFor("the first order", () -> phone.element("slotStates", 0) == 3);
		int[] a = dish(phone.element("slotOrders", 0));

		phone.moveTo(2, 0);
		choose(1, a[0]);
		phone.waitFor("the grill at work", () -> phone.element("grillCookingItem", 0) != -1);
		// The grill's cooking item holds the chosen base.
		assertEquals("cooks the chosen food", a[0], phone.element("itemBase", 2 * phone.element("grillCookingItem", 0)));
		// With 0 ms left, the first grill run ends at once.
		cookFaster("grillReadyTime", 0);
		takeFromGrill();
		phone.waitFor("the second order", () -> phone.element("slotStates", 1) == 3);
		int[] b = dish(phone.element("slotOrders", 1));
		choose(1, b[0]); // the grill cooks the second order while the cook mixes the first
		mix(a[1]);
		serve(0, a);
		// This second grill run is not shortened, since it cooked while the first dish was mixed.
		takeFromGrill();
		mix(b[1]);
		serve(1, b);
		// Serving pays nothing; the coins come only with takeMoney.
		assertEquals("nothing paid before the money is taken", 0, phone.integer("coinCount"));

		takeMoney(0);
		assertEquals("the dish's price", 30, phone.integer("earnedCoins"));
		int tip = phone.integer("tipCoins");
		assertTrue("a tip for quick service", tip > 0);
		// The coins are the price plus the tip.
		assertEquals(30 + tip, phone.integer("coinCount"));
		takeMoney(1);
		assertEquals(60, phone.integer("earnedCoins"));
		assertTrue("tipped again", phone.integer("tipCoins") > tip);
		int coins = phone.integer("coinCount");
		assertEquals(60 + phone.integer("tipCoins"), coins);
		assertEquals("no customer lost", 0, phone.integer("lostCoins"));
		int score = score();
		assertTrue("the goal is reached", score >= 60);

		phone.waitFor("the level's end", () -> state(3));
		assertEquals("Level complete!", message());
		phone.waitFor("the result", () -> message().startsWith("Level 1 complete!\n"));
		// The total was 0 before level 1, so it equals the coins.
		assertEquals("the total adds the coins earned", coins, phone.integer("totalScore"));
		assertEquals("Level 1 complete!\n\u0014Lost\u00150\nEarned\u001560\nWasted\u00150\nTips\u0015"
				+ phone.integer("tipCoins") + "\nScore\u0015" + score + "\nTotal\u0015" + coins, message());
		phone.press(Phone.FIRE, "the level map", () -> state(6));
		assertEquals(2, phone.integer("stage"));
		phone.press(Phone.FIRE, "the goal popup of level 2", () -> state(5));
		assertTrue(message(), message().endsWith("Goal: 65"));
		phone.press(Phone.FIRE, "the shop", () -> state(10));
		// The right soft key buys. The first entry costs more than the coins held, so nothing
		// changes.
		phone.press(Phone.RIGHT_SOFT);
		// Two frames give the game time to handle the key.
		phone.nextFrame();
		phone.nextFrame();
		assertEquals("the first upgrade costs more than the coins", coins, phone.integer("coinCount"));
		assertEquals("nothing bought", 0, phone.element("grillLevel", 0));
		phone.press(Phone.LEFT_SOFT, "level 2", () -> state(1));
		assertEquals(2, phone.integer("stage"));
		assertEquals("coins carried over", coins, phone.integer("coinCount"));
		// The new level's clock starts near 0.
		assertTrue("a new clock", phone.integer("levelTime") < 2000);
	}

	/** The shop entry under the selection: {kind, level}; kind 1 is a grill, 3 a fryer. */
	private int[] entry() {
		int i = phone.integer("shopSelection");
		// Three ints per entry, of which the first two are kind and level.
		return new int[] { phone.element("shopEntries", 3 * i), phone.element("shopEntries", 3 * i + 1) };
	}

	/** Buys the selected entry with the right soft key and waits for the shop to offer its list again. */
	private void buy(int price) {
		int coins = phone.integer("coinCount");
		// Waits on the coins, so the purchase is done before the rebuild is timed.
		phone.press(Phone.RIGHT_SOFT, "bought", () -> phone.integer("coinCount") == coins - price);
		int bought = phone.integer("gameTime");
		// The list comes back 2 s after the purchase; -1 means no rebuild is pending.
		phone.waitFor("the list again",
				() -> phone.integer("shopRebuildTime") == -1 && phone.integer("gameTime") > bought + 2000);
	}

	/**
	 * The shop before a level: browse with left/right, buy with the right soft key (the coins drop,
	 * the upgrade rises, after a moment the next level of it is offered), leave with the left soft
	 * key; the next level is played with the upgrade: the grill cooks in 4 s instead of 5.
	 */
	@Test
	public void buysAnUpgradeWithItsCoinsAndUsesItInTheNextLevel() {
		phone.toMenu();
		toShopOfWorldTwo();
		assertArrayEquals("a second grill", new int[] { 1, 0 }, entry());
		phone.press(Phone.RIGHT, "the next entry", () -> phone.integer("shopSelection") == 1);
		assertArrayEquals("the grill's level 1", new int[] { 1, 1 }, entry());
		// 1080 - 200 leaves 880 coins for level 13.
		buy(200);
		assertEquals(1, phone.element("grillLevel", 0));
		assertArrayEquals("then its level 2", new int[] { 1, 2 }, entry());
		phone.press(Phone.LEFT, "back", () -> phone.integer("shopSelection") == 0);
		// Left from entry 0 wraps to the last entry.
		phone.press(Phone.LEFT, "round to the last entry", () -> phone.integer("shopSelection") == phone.integer("shopEntryCount") - 1);
		assertArrayEquals("a fryer", new int[] { 3, 0 }, entry());
		phone.press(Phone.LEFT_SOFT, "level 13", () -> state(1));
		assertEquals(13, phone.integer("stage"));
		assertEquals(880, phone.integer("coinCount"));

		phone.moveTo(2, 0);
		choose(1, 0);
		phone.waitFor("the grill at work", () -> phone.element("grillCookingItem", 0) != -1);
		// At grill level 1, start to ready takes 4000 ms, against 5000 without the upgrade.
		assertEquals(4000, phone.element("grillReadyTime", 0) - phone.element("grillStartTime", 0));
	}

	/**
	 * The game is saved on leaving the shop before a level (record "asavegame", 27 bytes, and
	 * settings[6] of "aropt"); after a restart Continue shows first in the menu and brings back the
	 * level, the score (not the coins), the coins, the lives and the upgrades.
	 */
	@Test
	public void continuesTheSavedGameAfterARestart() throws Exception {
		phone.toMenu();
		toShopOfWorldTwo();
		// 1080 - 100 - 150 leaves 830 coins.
		buy(100); // a second grill
		phone.press(Phone.LEFT, "the last entry", () -> phone.integer("shopSelection") == phone.integer("shopEntryCount") - 1);
		buy(150); // a fryer
		phone.press(Phone.LEFT_SOFT, "level 13", () -> state(1));
		assertArrayEquals(new byte[] { 0, 0, 0, 13, 0, 0, 4, 56, 0, 0, 3, 62, 4, 0, 0, -1, 0, -1, -1, 0, -1, -1, -1, -1, 0, 0, 0 },
				record("asavegame"));
		assertEquals("a saved game in the options record", 1, record("aropt")[6]);

		phone.close();
		// A new phone on the same records, so the game restarts with what it saved.
		phone = new Phone(phone.records);
		phone.toMenu();
		// Continue (0) comes before the main menu's seven other items.
		assertArrayEquals("continue first", new int[] { 0, 1, 2, 3, 15, 4, 6, 5 }, MenuTest.items(phone));
		assertEquals(0, phone.integer("selectedItem"));
		phone.press(Phone.FIRE, "the goal popup", () -> state(5));
		assertEquals(13, phone.integer("stage"));
		assertEquals("the score", 1080, phone.integer("totalScore"));
		assertEquals("the coins", 830, phone.integer("coinCount"));
		assertEquals(4, phone.integer("lives"));
		// Two grills at level 0; -1 marks the slot without a grill.
		assertArrayEquals("grills", new int[] { 0, 0, -1 }, (int[]) phone.get("grillLevel"));
		assertArrayEquals("fryers", new int[] { 0, -1 }, (int[]) phone.get("fryerLevel"));
		phone.press(Phone.FIRE, "the shop", () -> state(10));
		assertEquals(830, phone.integer("coinCount"));
	}

	/**
	 * A customer left waiting loses patience and leaves, at a cost; with the clock up and no one left
	 * the level is lost: its banner, the lives left, the result with the loss, one life less, saved,
	 * and the same level again. Shortened with phone.set: the 90 s clock, and the customer's 32 s of
	 * patience (moved 30 s into the past); the game's code ends both.
	 */
	@Test
	public void losesALevelWhenACustomerLeavesAndPlaysItAgain() throws Exception {
		phone.toMenu();
		playLevelOne();
		phone.waitFor("a customer", () -> phone.element("slotStates", 0) == 1);
		// With the clock at its end no one else comes. The next two lines move the patience 30 s
		// back, leaving 2 of its 32 s.
		phone.set("levelTime", phone.integer("levelTimeLimit"));
		((int[]) phone.get("patienceStart"))[0] -= 30000;
		((int[]) phone.get("slotTimers"))[0] -= 30000;
		phone.waitFor("the customer leaving", () -> phone.element("slotStates", 0) == 6);
		// 50 coins are lost for the customer who left.
		assertEquals("lost", 50, phone.integer("lostCoins"));
		assertEquals("no one else comes", 0, phone.element("slotStates", 1));

		phone.waitFor("the level's end", () -> state(9));
		assertEquals("Level failed", message());
		phone.waitFor("the lives left", () -> message().equals("3 lives left"));
		phone.waitFor("the result", () -> message().startsWith("Level 1 failed\n"));
		assertEquals("Level 1 failed\n\u0014Lost\u001550\nEarned\u00150\nWasted\u00150\nTips\u00150\nScore\u0015-50\nTotal\u00150",
				message());
		// After a loss, fire goes to the goal popup of the same level, not to the level map.
		phone.press(Phone.FIRE, "the goal popup again", () -> state(5));
		assertEquals(1, phone.integer("stage"));
		assertEquals(3, phone.integer("lives"));
		// Byte 12 of the saved game holds the lives.
		assertEquals("saved with the life lost", 3, record("asavegame")[12]);
		phone.press(Phone.FIRE, "level 1 again", () -> state(1));
		assertEquals(0, phone.integer("lostCoins"));
		assertTrue("a new clock", phone.integer("levelTime") < 2000);
	}
}
