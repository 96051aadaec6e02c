package b;

import app.game.GameMidlet;
import app.game.GameScreen;

import javax.microedition.lcdui.Display;

/**
 * MIDlet entry point that shows the game canvas and drives its thread through the platform
 * lifecycle.
 */
public final class S extends GameMidlet {

	private static GameScreen canvas;

	private static Display display;
        
	public S() {
		display = Display.getDisplay(this);
		try {
			canvas = new GameScreen(this);
			// The thread starts before startApp runs, so it must honour the paused flag until the
			// canvas is shown.
			GameScreen.gameThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void startApp() {
		// MicroEmulator answers setCurrent of the current canvas with showNotify and then a late
		// hideNotify, which would pause the game again on resume, so it is set only once.
		if (display.getCurrent() != canvas) {
			display.setCurrent(canvas);
		}
		GameScreen.paused = false;
	}

	public final void pauseApp() {
		canvas.hideNotify();
		notifyPaused();
		GameScreen.paused = true;
	}

	public final void destroyApp(boolean unconditional) {
		if (canvas != null) {
			// Static state outlives this instance, so the game thread is stopped here before the
			// canvas reference is cleared.
			GameScreen.shutdown();
		}
		canvas = null;
			
		if (display != null) {
			display.setCurrent(null);
		}
		display = null;

		notifyDestroyed();
	}
}
