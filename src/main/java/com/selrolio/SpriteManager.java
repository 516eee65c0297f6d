/*
 * Keeps a fixed pool of 100 sprites addressed by id 0 to 99 and draws one at a time through a
 * Painter. The text methods render strings into new bitmaps, attach them to a slot and mark it
 * owned, so clearSprite later releases them. drawSprite runs a per-sprite countdown fade and calls
 * overlay before each draw and when the fade ends, so overlay must be set before drawing. reset
 * clears and nulls every slot, while stopAll only clears them.
 */
package com.selrolio;

import lib.game.engine.BitmapHolder;
import lib.game.engine.Painter;
import lib.game.engine.Sprite;

public class SpriteManager
{
	/** 畫面上的圖元 */
	Sprite[] sprites;
	int[] timers;
	public boolean running;
	public BaseScene overlay;

	public SpriteManager()
	{
		sprites = new Sprite[100];
		for (int i = 0; i < 100; i++)
			sprites[i] = new Sprite();
		timers = new int[100];
		running = false;
	}

	public void reset()
	{
		for (int i = 0; i < 100; i++)
		{
			clearSprite(i);
			sprites[i] = null;
		}
		running = false;
	}

	public void clearSprite(int sid)
	{
		if (sprites[sid] != null)
		{
			// Only owned sprites, those filled by the text methods, have their bitmaps released;
			// others just lose the references.
			if (sprites[sid].owned == 1)
			{
				if (sprites[sid].baseImage != null)
					sprites[sid].baseImage.release();
				if (sprites[sid].image != null)
					sprites[sid].image.release();
				if (sprites[sid].backImage != null)
					sprites[sid].backImage.release();
				if (sprites[sid].linkedImage != null)
					sprites[sid].linkedImage.release();
				sprites[sid].owned = 0;
			}

			sprites[sid].set(sid, 0, 0, 0, 0, 0, null);
			sprites[sid].locked = 0;
		}
	}

	public void setSprite(int sid, int x, int y, int w, int h, int type, BitmapHolder b)
	{
		// A locked slot ignores new settings until clearSprite resets its lock.
		if (sprites[sid].locked != 0)
			return;

		sprites[sid].set(sid, x, y, w, h, type, b);
	}

	public void setSpriteWithLink(int sid, int x, int y, int w, int h, int type, BitmapHolder b, BitmapHolder link)
	{
		if (sprites[sid].locked != 0)
			return;

		sprites[sid].set(sid, x, y, w, h, type, b);
		sprites[sid].linkedImage = link;
	}

	public void drawSprite(Painter painter, int sid)
	{
		Sprite s = sprites[sid];
		overlay.onSpriteDraw(s);
		if (s.backImage != null)
			painter.drawImage(s.backImage, s.backX, s.backY, 0);
		if (s.image != null)
		{
			// With no fade left the image draws normally, or at alpha 100 of 255 when dimmed.
			if (s.fadeTicks <= 0)
			{
				if (s.dimmed)
				{
					painter.setAlpha(100);
					painter.drawImage(s.image, s.posX, s.posY, s.anchor);
					painter.setAlpha(0xFF);
				}
				else
				{
					painter.drawImage(s.image, s.posX, s.posY, s.anchor);
				}
				return;
			}
			else
			{
				if (s.linkedImage == null)
				{
					// Alpha scales with the ticks left: 10 gives 255, 4 gives 102.
					painter.setAlpha(s.fadeTicks * 0xFF / 10);
					painter.drawImage(s.image, s.posX, s.posY, s.anchor);
					painter.setAlpha(0xFF);
				}
				else
				{
					// Sprites with a linked image draw at full alpha while the countdown still
					// runs.
					painter.drawImage(s.image, s.posX, s.posY, s.anchor);
				}
				// Once the countdown reaches 0 it falls through to onSpriteFaded; a sprite
				// starting at 1 draws once, then fades out.
				s.fadeTicks--;
				if (s.fadeTicks >= 1)
					return;
			}
		}
		else
		{
			if (s.fadeTicks <= 0)
				return;
			s.fadeTicks--;
			if (s.fadeTicks >= 1)
				return;
		}

		overlay.onSpriteFaded(s);
		// After a fade the shown image reverts to baseImage.
		s.image = s.baseImage;
	}

	public void drawText(GameView view, int sid, String text, int textSize, int textColor, int outlineColor, int x, int y, int anchor)
	{
		if (sprites[sid].baseImage != null)
		{
			clearSprite(sid);
		}
		int i, j, h;
		BitmapHolder b;

		view.painter.setTextSize(textSize, 1.0f);

		i = (int) view.painter.paint.measureText(text);
		j = (int) (view.painter.paint.descent() - view.painter.paint.ascent());

		// With the references nulled, the clearSprite call below has no bitmaps to release and
		// only resets the slot and its lock.
		sprites[sid].linkedImage = sprites[sid].image = sprites[sid].baseImage = null;
		b = view.painter.createImage(i, j);

		h = b.bitmap.getHeight();
		// The painter's canvas is pointed at the new bitmap and cleared to transparent; it must be
		// pointed back afterwards or later drawing lands in this bitmap.
		view.painter.getCanvas().setBitmap(b.bitmap);
		view.painter.canvas.drawColor(0);

		view.painter.setColor(outlineColor);
		j = (int) view.painter.paint.descent() / 2;
		// The outline colour is drawn 2 pixels right and down as a shadow, then the text colour on
		// top.
		view.painter.drawText(text, i / 2 + 2, h / 2 + 2 - j, 5);
		view.painter.setColor(textColor);
		view.painter.drawText(text, i / 2, h / 2 - j, 5);
		view.painter.getCanvas().setBitmap(view.painter.bitmap);

		clearSprite(sid);
		setSprite(sid, x, y, 0, 0, anchor, b);
		sprites[sid].linkedImage = b;
		sprites[sid].id = sid;
		// Marking the slot owned lets clearSprite release this bitmap later.
		sprites[sid].owned = 1;
	}

	public void drawOutlinedText(GameView view, int sid, String text, int textSize, int textColor, int outlineColor, int x, int y, int anchor, int outline)
	{
		if (sprites[sid].baseImage != null)
		{
			clearSprite(sid);
		}
		int i, j, k;
		BitmapHolder b;

		view.painter.setTextSize(textSize, 1.0f);

		j = (int) view.painter.paint.measureText(text);
		i = (int) (view.painter.paint.descent() - view.painter.paint.ascent());

		sprites[sid].linkedImage = sprites[sid].image = sprites[sid].baseImage = null;
		b = view.painter.createImage(j, i);
		i = b.bitmap.getHeight();
		view.painter.getCanvas().setBitmap(b.bitmap);
		view.painter.canvas.drawColor(0);

		view.painter.setColor(outlineColor);
		k = (int) view.painter.paint.descent() / 2;
		// Outline mode adds four copies offset one pixel diagonally before the shadow.
		if (outline == 1)
		{
			view.painter.drawText(text, j/2 - 1, i / 2 - 1 - k, 5); // 沿著描邊位置再畫一次
			view.painter.drawText(text, j/2 + 1, i / 2 - 1 - k, 5);
			view.painter.drawText(text, j/2 - 1, i / 2 + 1 - k, 5);
			view.painter.drawText(text, j/2 + 1, i / 2 + 1 - k, 5);
		}
		view.painter.drawText(text, j/2 + 2, i / 2 + 4 - k, 5);
		view.painter.setColor(textColor);
		view.painter.drawText(text, j/2, i / 2 - k, 5);

		// The linked bitmap is 5 pixels taller and repeats the same drawing shifted 5 pixels down.
		BitmapHolder c = view.painter.createImage(j, i + 5);
		view.painter.getCanvas().setBitmap(c.bitmap);
		view.painter.canvas.drawColor(0);
		view.painter.setColor(outlineColor);
		if (outline == 1)
		{
			view.painter.drawText(text, j/2-1, i / 2 - 1 - k + 5, 5); // 沿著描邊位置再畫一次
			view.painter.drawText(text, j/2+1, i / 2 - 1 - k + 5, 5);
			view.painter.drawText(text, j/2-1, i / 2 + 1 - k + 5, 5);
			view.painter.drawText(text, j/2+1, i / 2 + 1 - k + 5, 5);
		}
		view.painter.drawText(text, j/2 + 2, i / 2 + 4 - k + 5, 5);
		view.painter.setColor(textColor);
		view.painter.drawText(text, j/2, i / 2 - k + 5, 5);

		view.painter.getCanvas().setBitmap(view.painter.bitmap);
		clearSprite(sid);
		setSpriteWithLink(sid, x, y, 0, 0, anchor, b, c);
		sprites[sid].id = sid;
		sprites[sid].owned = 1;
	}

	public boolean stopAll()
	{
		// Unlike reset, slots stay allocated; the result is always true.
		for (int i = 0; i < 100; i++)
			clearSprite(i);
		running = false;
		return true;
	}

}
