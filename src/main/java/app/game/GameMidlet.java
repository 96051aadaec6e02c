package app.game;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet as GameScreen sees it: S extends it, and the game calls destroyApp(false) on it to
 * end itself from the exit item.
 */
public abstract class GameMidlet extends MIDlet {

	/**
	 * Public here, though MIDlet declares it protected, so the game can end the MIDlet from
	 * outside.
	 */
	public abstract void destroyApp(boolean unconditional);
}
