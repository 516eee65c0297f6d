package lib.game.engine;

import java.util.Random;

/**
 * Size of the game area in pixels, set by the game view when it is laid out.
 */
public class Screen
{
	public static int width;
	public static int height;
	public static int centerX;
	public static int centerY;
	public static Random random = new Random();

	public static void setSize(int w, int h)
	{
		width = w;
		height = h;
		centerX = w / 2;
		centerY = h / 2;
	}
}
