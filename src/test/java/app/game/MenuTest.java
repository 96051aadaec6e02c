package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The start of the game and its main menu, played as a player does. */
public class MenuTest {

	private Phone phone = new Phone();

	@After
	public void close() {
		phone.close();
	}

	/** Reaches the main menu the way a player does: sound on at the question, then any key. */
	static void toMenu(Phone phone) {
		phone.waitFor("the sound question", () -> phone.flag("confirmActive") && phone.flag("splashActive"));
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("the splash", () -> phone.flag("introStarted"));
		phone.press(Phone.FIRE);
		phone.waitFor("the main menu", () -> !phone.flag("splashActive"));
	}

	static int[] items(Phone phone) {
		return Arrays.copyOf((int[]) phone.get("visibleItems"), phone.integer("itemCount"));
	}

	@Test
	public void startsThroughTheSoundQuestionToTheMenuAndExitsWhenConfirmed() {
		toMenu(phone);
		assertEquals("sound turned on by the question", 1, phone.element("settings", 0));
		assertEquals(0, phone.element("screenStack", phone.integer("stackTop")));
		// New game, options, help, more games, high scores, about, exit; no save to continue.
		assertArrayEquals(new int[] { 1, 2, 3, 15, 4, 6, 5 }, items(phone));
		phone.press(Phone.UP);
		assertEquals("the selection wraps to exit", 6, phone.integer("selectedItem"));
		phone.press(Phone.FIRE);
		assertTrue("exit asks first", phone.flag("confirmActive"));
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("the MIDlet to end", phone::destroyed);
		assertEquals(null, phone.get("gameThread"));
	}
}
