package app.game;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Listener that loadSoundGroup adds to every Player. playSound rewinds and starts the players
 * and stopSound stops them itself, so no event needs an answer: a looping player may post
 * END_OF_MEDIA on each pass, and a player of an unloaded group is already closed.
 */
final class PlayerEventListener implements PlayerListener {

	/**
	 * Left empty because playSound and stopSound drive the players themselves.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
	}
}
