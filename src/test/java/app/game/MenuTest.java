/*
 * Drives the game through the emulated Phone much as a player would: it presses keys, then polls
 * game fields, flags, record stores or drawn pixels until the expected screen appears. Each test
 * builds its own Phone, and close() shuts it after the test. Records are put into a
 * MemoryRecordStoreManager before the Phone is built, so the game finds them at start. A restart
 * is a close followed by a new Phone on the same records. The static helpers items, shows and
 * highlightedRow are also called from the other game tests. Pixel checks run inside waitFor
 * because a frame can change while it is read.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** The start of the game and its main menu, played as a player does. */
public class MenuTest {

	/**
	 * Colours compare against phone.pixel as 0xRRGGBB: WHITE is the selection bar that
	 * highlightedRow scans for, and BAR_OFF is an unlit volume segment that unlitSegments counts.
	 */
	private static final int WHITE = 0xffffff, TEXT = 540784, BAR_OFF = 15054650;

	/**
	 * Assigned in each test rather than here, because some tests first fill a record store or pass
	 * a changed descriptor to the constructor.
	 */
	private Phone phone;

	@After
	public void close() {
		phone.close();
	}

	/** Whether the screen shows the colour somewhere in the box from (x0, y0) to (x1, y1). */
	static boolean shows(Phone phone, int color, int x0, int y0, int x1, int y1) {
		// Both corners are inclusive, and the scan returns at the first matching pixel; a box with
		// x1 < x0 or y1 < y0 finds nothing and gives false.
		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				if (phone.pixel(x, y) == color) {
					return true;
				}
			}
		}
		return false;
	}

	/** The row of the list drawn with the selection's white bar (one font height tall), or -1. */
	static int highlightedRow(Phone phone) {
		// Walks column x = 1 down from the list's top at y 65 to the first white pixel, giving up
		// at 190. The white run's length is taken as the row height. For example, a bar from 95 to
		// 110 gives (95 - 65) / 15 = row 2.
		int top = 65;
		while (top < 190 && phone.pixel(1, top) != WHITE) {
			top++;
		}
		int bottom = top;
		while (bottom < 190 && phone.pixel(1, bottom) == WHITE) {
			bottom++;
		}
		// A frame drawn while it is read may show no whole bar.
		return top == 190 || bottom == top ? -1 : (top - 65) / (bottom - top);
	}

	/**
	 * visibleItems can be longer than the menu, so the copy is cut to itemCount; tests then
	 * compare exact lists of item ids.
	 */
	static int[] items(Phone phone) {
		return Arrays.copyOf((int[]) phone.get("visibleItems"), phone.integer("itemCount"));
	}

	/** The first score of the high-score record. */
	private int savedTopScore() throws IOException {
		// scores writes the first score as the first big-endian int of the record, so readInt
		// returns it.
		return new DataInputStream(new ByteArrayInputStream(phone.record("a4200"))).readInt();
	}

	/** The wrapped lines of the text on screen. */
	private String[] lines() {
		// Cut to lineCount for the same reason items is cut: the array can hold more entries than
		// are shown.
		return Arrays.copyOf((String[]) phone.get("lineTexts"), phone.integer("lineCount"));
	}

	/** Waits until the list is drawn with the selection on the given row (frames are read as drawn). */
	private void highlighted(String what, int row) {
		// Polled, because one read may catch the bar mid-draw, and highlightedRow then returns -1
		// or a wrong row.
		phone.waitFor(what + " highlighted on row " + row, () -> highlightedRow(phone) == row);
	}

	private void unlit(int segments) {
		phone.waitFor(segments + " of the volume bar's segments unlit", () -> unlitSegments() == segments);
	}

	/** The number of the volume bar's 8 segments drawn unlit on the first row. */
	private int unlitSegments() {
		// Counts unlit-colour pixels along row 71 across the 176 px width, then divides by 4, the
		// number of such pixels one unlit segment gives on that row. At volume 40, 5 of 8 segments
		// are lit, so 12 pixels give 3.
		int unlit = 0;
		for (int x = 0; x < 176; x++) {
			if (phone.pixel(x, 71) == BAR_OFF) {
				unlit++;
			}
		}
		return unlit / 4;
	}

	/** A copy of the built descriptor without the web address. */
	private static String jadWithoutLink() throws IOException {
		// The descriptor is built into target; the copy lacks the URL attribute. The path goes to
		// the Phone constructor, and the game then leaves "more games" out of its menu.
		List<String> lines = Files.readAllLines(Paths.get("target/game.jad"));
		lines.removeIf(line -> line.startsWith("X-Mrg-GMG-URL"));
		Path jad = Paths.get("target/game-nolink.jad");
		Files.write(jad, lines);
		return jad.toString();
	}

	/** The high-score record: 50 ints (scores, ranks, ...), then 20 strings (names, ...). */
	private static byte[] scores(String first, int firstScore) throws IOException {
		// Entry 0 is firstScore, entries 1 to 9 fall from 99 to 91, entries 10 to 19 rise from 1
		// to 10, and the rest are 0 (i = 3 gives 97, i = 12 gives 3). Then come 20 strings: first,
		// nine "Bob", and empty ones. The same arguments give the same bytes, so a later call can
		// check the record byte for byte.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < 50; i++) {
			out.writeInt(i == 0 ? firstScore : i < 10 ? 100 - i : i < 20 ? i - 9 : 0);
		}
		for (int i = 0; i < 20; i++) {
			out.writeUTF(i == 0 ? first : i < 10 ? "Bob" : "");
		}
		return bytes.toByteArray();
	}

	@Test
	public void startsThroughTheSoundQuestionToTheMenuAndExitsWhenConfirmed() {
		phone = new Phone();
		phone.toMenu();
		assertEquals("sound turned on by the question", 1, phone.element("settings", 0));
		// The top of the screen stack is screen 0, the main menu.
		assertEquals(0, phone.element("screenStack", phone.integer("stackTop")));
		// New game, options, help, more games, high scores, about, exit; no save to continue.
		assertArrayEquals(new int[] { 1, 2, 3, 15, 4, 6, 5 }, items(phone));
		// Up from the first row wraps to exit on the last row.
		phone.press(Phone.UP);
		highlighted("exit, the selection wrapped to", 6);
		phone.press(Phone.FIRE);
		phone.waitFor("exit to ask first", () -> phone.flag("confirmActive"));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor("no to keep the game", () -> !phone.flag("confirmActive"));
		highlighted("exit", 6);
		// Answering no neither ends the game nor writes the options; they are first written on
		// exit.
		assertNull("no options saved yet", phone.record("aropt"));
		phone.press(Phone.FIRE);
		phone.waitFor("the question again", () -> phone.flag("confirmActive"));
		phone.press(Phone.LEFT_SOFT);
		// Left soft is yes here. The MIDlet then ends, and its thread field is cleared.
		phone.waitFor("the MIDlet to end", phone::destroyed);
		assertEquals(null, phone.get("gameThread"));
		assertEquals("the options saved on exit: volume 40", 40, phone.record("aropt")[1]);
	}

	@Test
	public void splashFillsItsBottomCornerWithTheGradientsEndColour() {
		phone = new Phone();
		phone.waitFor("the sound question", () -> phone.flag("confirmActive") && phone.flag("splashActive"));
		phone.nextFrame();
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("the end colour in the corner", () -> phone.flag("introStarted") && phone.flag("splashActive")
				&& phone.pixel(172, 200) == phone.integer("gradientBottom"));
	}

	@Test
	public void showsContinueWithASaveHidesTheWebLinkWithoutItsAddressAndSkipsGreyedItems() throws IOException {
		// Filled before the Phone exists, so the game reads the save and the options as it starts.
		MemoryRecordStoreManager records = new MemoryRecordStoreManager();
		// Options with the saved-game flag (settings[6]) set, level 3 saved, tutorial off; the saved game.
		Phone.putRecord(records, "aropt", new byte[] { 1, 40, 0, 3, 0, 0, 1, 1 });
		Phone.putRecord(records, "asavegame", new byte[] { 0, 0, 0, 3, 0, 0, 1, 0, 0, 0, 0, 50, 3, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, 0, 0, 0 });
		phone = new Phone(records, jadWithoutLink());
		phone.toMenu();
		// Continue, new game, options, help, high scores, about, exit: no more games.
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 6, 5 }, items(phone));
		phone.press(Phone.DOWN, Phone.DOWN);
		highlighted("options", 2);
		phone.press(Phone.FIRE);
		phone.waitFor("the options", () -> phone.screen() == 1);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor("the menu", () -> phone.screen() == 0);
		highlighted("options still", 2);
		// From options on row 2, up passes rows 1 and 0 and wraps to exit on 6.
		phone.press(Phone.UP, Phone.UP, Phone.UP);
		highlighted("exit, wrapped to", 6);
		// A new game over a save asks first; with the tutorial off it goes to the world select.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.waitFor("new game to ask before the save is lost", () -> phone.flag("confirmActive"));
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("the world select", () -> phone.screen() == 10);
		// Play tutorial, world 1, then worlds 2 to 4 greyed: only world 1 is reached.
		assertArrayEquals(new int[] { 19, 20, 21, 22, 23 }, items(phone));
		// Up from row 0 lands on world 1 at row 1, not on row 4, because greyed rows are passed
		// over. Down then passes rows 2 to 4 and wraps back to row 0.
		phone.press(Phone.UP);
		highlighted("world 1, the greyed worlds skipped,", 1);
		phone.press(Phone.DOWN);
		highlighted("play tutorial", 0);
	}

	@Test
	public void optionsSetVolumeSoundAndTutorialAndKeepThemAfterARestart() {
		phone = new Phone();
		phone.toMenu();
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitFor("the options", () -> phone.screen() == 1);
		// Volume bar, tutorial on/off, reset scores.
		assertArrayEquals(new int[] { 17, 16, 7 }, items(phone));
		// Each step changes the volume by 8: right makes 48, two lefts make 32, leaving 4 segments
		// unlit.
		unlit(3); // volume 40: 5 of the 8 segments lit
		phone.press(Phone.RIGHT);
		unlit(2);
		assertEquals(48, phone.element("settings", 1));
		phone.press(Phone.LEFT, Phone.LEFT);
		unlit(4);
		phone.press(Phone.FIRE); // the left soft key reads "Off"
		unlit(8);
		assertEquals("select turns the sound off", 0, phone.element("settings", 0));
		phone.press(Phone.FIRE);
		unlit(0);
		assertEquals("and on again at full volume", 1, phone.element("settings", 0));
		assertEquals(64, phone.element("settings", 1));
		assertEquals("tutorial on for a new player", 1, phone.element("settings", 4));
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitFor("the tutorial off", () -> phone.element("settings", 4) == 0);
		byte[] saved = phone.record("aropt");
		assertEquals(64, saved[1]);
		assertEquals(0, saved[4]);

		// The new Phone shares the old record stores, so the game restarts with the options it
		// saved.
		phone.close();
		phone = new Phone(phone.records);
		phone.toMenu();
		assertEquals("the volume is back", 64, phone.element("settings", 1));
		phone.press(Phone.DOWN, Phone.FIRE);
		phone.waitFor("the options", () -> phone.screen() == 1);
		unlit(0);
		assertEquals("the tutorial stays off", 0, phone.element("settings", 4));
		phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
		phone.waitFor("a new game without the tutorial: the world select", () -> phone.screen() == 10);
	}

	@Test
	public void helpAndAboutShowTheirTextWrappedAndHelpScrolls() {
		phone = new Phone();
		phone.toMenu();
		phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		// Waits for the last line as well as the screen, so the whole text is wrapped before it is
		// read.
		phone.waitFor("the help", () -> phone.screen() == 3 && lines().length > 0
				&& "Have fun!".equals(lines()[lines().length - 1]));
		String[] lines = lines();
		int page = phone.integer("linesPerPage");
		assertTrue("more lines than a page", lines.length > page);
		String[] labels = (String[]) phone.get("labels");
		// Each newline becomes a space, so the blank line between the two texts must show up as an
		// empty wrapped line for the joined lines to match.
		assertEquals("all the words, in order", (labels[51] + "\n\n" + labels[57]).replace('\n', ' '),
				String.join(" ", lines));
		assertTrue("every line fits the 166 px wrap width", phone.integer("maxLineWidth") <= 166);
		phone.press(Phone.DOWN);
		phone.waitFor("a line down", () -> phone.integer("textScroll") == 1);
		// Makes lines.length - page + 1 presses, two more than the scroll needs from 1, so the
		// wait also checks that scrolling stops at the last page.
		for (int i = page; i <= lines.length; i++) {
			phone.press(Phone.DOWN);
		}
		phone.waitFor("the last page, and no further", () -> phone.integer("textScroll") == lines.length - page);
		phone.press(Phone.UP);
		phone.waitFor("a line up", () -> phone.integer("textScroll") == lines.length - page - 1);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor("the menu", () -> phone.screen() == 0);
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		String[] about = { "A diner cooking game.", "Version 1.0" };
		phone.waitFor("the about text", () -> phone.screen() == 4 && Arrays.equals(about, lines()));
	}

	@Test
	public void highScoresShowTheTableFromItsRecordAndResetItWhenConfirmed() throws IOException {
		MemoryRecordStoreManager records = new MemoryRecordStoreManager();
		Phone.putRecord(records, "a4200", scores("Ann", 99999));
		phone = new Phone(records);
		phone.toMenu();
		// From row 0, up wraps to 6 and 5 and stops on high scores at 4.
		phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
		phone.waitFor("the high scores", () -> phone.screen() == 5 && Arrays.asList(lines()).indexOf("10. Bob") == 9);
		String[] lines = lines();
		assertEquals("1. Ann", lines[0]);
		assertEquals("99999", ((String[]) phone.get("lineValues"))[0]);
		int page = phone.integer("linesPerPage");
		phone.press(Phone.DOWN, Phone.DOWN);
		phone.waitFor("the last line, and no further", () -> phone.integer("scoreScroll") == lines.length - page);
		// Options, reset scores: no keeps the table, yes resets it.
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor("the menu", () -> phone.screen() == 0);
		// Back on high scores at row 4, three ups reach options on row 1.
		phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
		phone.waitFor("the options", () -> phone.screen() == 1);
		// Up from the volume bar wraps to reset scores, the last options row.
		phone.press(Phone.UP, Phone.FIRE);
		phone.waitFor("reset to ask first", () -> phone.flag("confirmActive"));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor("no", () -> !phone.flag("confirmActive"));
		// No leaves the record exactly as it was built.
		assertArrayEquals("no keeps the table", scores("Ann", 99999), phone.record("a4200"));
		phone.press(Phone.FIRE);
		phone.waitFor("reset to ask again", () -> phone.flag("confirmActive"));
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("yes", () -> !phone.flag("confirmActive"));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor("the menu", () -> phone.screen() == 0);
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		phone.waitFor("the reset table", () -> phone.screen() == 5 && Arrays.asList(lines()).indexOf("10. Jill") == 9);
		assertEquals("1. Jill", lines()[0]);
		assertEquals("20000", ((String[]) phone.get("lineValues"))[0]);
		assertEquals("the reset table is saved", 20000, savedTopScore());
	}

	@Test
	public void highScoresWithoutARecordShowAndSaveTheDefaults() throws IOException {
		phone = new Phone();
		phone.toMenu();
		// No table exists until the high scores are opened; opening them saves the defaults.
		assertNull(phone.record("a4200"));
		phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
		phone.waitFor("the high scores", () -> phone.screen() == 5 && Arrays.asList(lines()).indexOf("10. Jill") == 9);
		assertEquals("1. Jill", lines()[0]);
		assertEquals("1000", ((String[]) phone.get("lineValues"))[9]);
		assertEquals("the defaults are saved", 20000, savedTopScore());
	}

	@Test
	public void moreGamesOpensTheDescriptorsAddressAndLeavesTheGame() throws IOException {
		String url = null;
		for (String line : Files.readAllLines(Paths.get("target/game.jad"))) {
			if (line.startsWith("X-Mrg-GMG-URL: ")) {
				// The attribute name and its ": " take 15 characters, so the rest is the address.
				url = line.substring(15);
			}
		}
		phone = new Phone();
		phone.toMenu();
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
		highlighted("more games", 3);
		phone.press(Phone.FIRE);
		phone.waitFor("the MIDlet to end", phone::destroyed);
		// The only platform request is that address, and afterwards the MIDlet has ended.
		assertEquals(Arrays.asList(url), phone.requests);
		assertEquals(null, phone.get("gameThread"));
	}
}
