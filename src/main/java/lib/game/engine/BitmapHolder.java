package lib.game.engine;

import android.graphics.Bitmap;

/**
 * A bitmap with its size; release() frees the pixels.
 */
public class BitmapHolder
{
	public int width;
	public int height;
	public Bitmap bitmap;

	public BitmapHolder(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
	}

	public void release()
	{
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}
}
