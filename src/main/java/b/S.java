package b;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point that shows the game canvas and drives its thread through the platform
 * lifecycle.
 */
public final class S extends MIDlet {

	private static GameCanvas canvas;

	private static Display display;
        
	public S() {
		display = Display.getDisplay(this);
		try {
			canvas = new GameCanvas(this);
			// The thread starts before startApp runs, so it must honour the paused flag until the
			// canvas is shown.
			GameCanvas.gameThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void startApp() {
		display.setCurrent(canvas);
		GameCanvas.paused = false;
	}

	public final void pauseApp() {
		canvas.hideNotify();
		notifyPaused();
		GameCanvas.paused = true;
	}

	public final void destroyApp(boolean unconditional) {
		if (canvas != null) {
			// Static state outlives this instance, so the game thread is stopped here before the
			// canvas reference is cleared.
			GameCanvas.shutdown();
		}
		canvas = null;
			
		if (display != null) {
			display.setCurrent(null);
		}
		display = null;

		notifyDestroyed();
	}
}
