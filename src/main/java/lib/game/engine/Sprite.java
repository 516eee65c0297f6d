package lib.game.engine;

/**
 * A sprite slot of the SpriteManager. image is the bitmap shown, baseImage the normal one and
 * linkedImage the pressed one; left..right and top..bottom is the touch area.
 */
public class Sprite
{
	public int id;
	public int posX;
	public int posY;
	public int width;
	public int height;
	public int anchor;
	public int left;
	public int top;
	public int right;
	public int bottom;
	public BitmapHolder baseImage;
	public BitmapHolder image;
	public BitmapHolder linkedImage;
	public BitmapHolder backImage;
	public int backX;
	public int backY;
	public int fadeTicks;
	public boolean dimmed;
	public boolean enabled = true;
	public int owned;
	public int locked;
	public int state;
	public int touchMode;

	/**
	 * A zero w or h takes the image's size. The anchor places the box as Painter.drawImage does.
	 */
	public void set(int sid, int x, int y, int w, int h, int anchor, BitmapHolder b)
	{
		id = sid;
		posX = x;
		posY = y;
		this.anchor = anchor;
		baseImage = image = b;
		linkedImage = backImage = null;
		fadeTicks = 0;
		state = 0;
		width = (w == 0 && b != null) ? b.width : w;
		height = (h == 0 && b != null) ? b.height : h;
		left = x - Painter.anchorOffset(anchor & 3, width);
		top = y - Painter.anchorOffset(anchor >> 2, height);
		right = left + width;
		bottom = top + height;
	}
}
