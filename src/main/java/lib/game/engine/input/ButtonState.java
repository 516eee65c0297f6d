package lib.game.engine.input;

/**
 * One touch slot: slot 0 is the finger on the screen, slot 5 the sprite click waiting for update().
 */
public class ButtonState
{
	public boolean pressed;
	public int value;
	public int x;
	public int y;
}
