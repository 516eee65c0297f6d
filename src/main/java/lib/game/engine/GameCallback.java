package lib.game.engine;

/**
 * Receives a result code: from a server reply, a rank panel button or a scene.
 */
public abstract class GameCallback
{
	public abstract void onEvent(int value);
}
