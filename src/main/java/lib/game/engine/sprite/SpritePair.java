package lib.game.engine.sprite;

import lib.game.engine.BitmapHolder;

/**
 * A frame sheet: data[style] holds x, y, w, h for each frame of that row of the image.
 */
public class SpritePair
{
	public int[][] data;
	public BitmapHolder image;
}
