package lib.game.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import lib.game.engine.sprite.SpritePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Draws into its own bitmap. Anchors are a 3x3 code: anchor & 3 is 0 left, 1 centre, 2 right;
 * anchor >> 2 is 0 top, 1 middle, 2 bottom.
 */
public class Painter
{
	public static final int MODE_TOUCH = 1;

	public Bitmap bitmap;
	public Canvas canvas;
	public Paint paint;

	public Painter(int width, int height)
	{
		bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		paint = new Paint();
		setQuality(true, true);
	}

	/** How far left (or up) of the anchor point a box of this size starts. */
	static int anchorOffset(int part, int size)
	{
		return part == 1 ? size / 2 : part == 2 ? size : 0;
	}

	public Canvas getCanvas()
	{
		return canvas;
	}

	public void setColor(int color)
	{
		paint.setColor(color);
	}

	public void setArgb(int a, int r, int g, int b)
	{
		paint.setARGB(a, r, g, b);
	}

	public void setAlpha(int alpha)
	{
		paint.setAlpha(Math.max(0, Math.min(255, alpha)));
	}

	public void setTextSize(float size, float scaleX)
	{
		paint.setTextSize(size);
		paint.setTextScaleX(scaleX);
	}

	public void setQuality(boolean filter, boolean antiAlias)
	{
		paint.setFilterBitmap(filter);
		paint.setAntiAlias(antiAlias);
	}

	public void fillRect(float x, float y, float w, float h)
	{
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	public void fillRoundRect(float x, float y, float w, float h, float rx, float ry, Paint.Style style)
	{
		paint.setStyle(style);
		canvas.drawRoundRect(new RectF(x, y, x + w, y + h), rx, ry, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	public void drawText(String text, float x, float y, int anchor)
	{
		int h = anchor & 3;
		paint.setTextAlign(h == 1 ? Paint.Align.CENTER : h == 2 ? Paint.Align.RIGHT : Paint.Align.LEFT);
		int v = anchor >> 2;
		float baseline = v == 0 ? y - paint.ascent() : v == 1 ? y - (paint.ascent() + paint.descent()) / 2 : y - paint.descent();
		canvas.drawText(text, x, baseline, paint);
		paint.setTextAlign(Paint.Align.LEFT);
	}

	/** Text centred in the box x, y, w, h in the given colour and size. */
	public void drawText(String text, int x, int y, int w, int h, int color, int size)
	{
		setColor(color);
		setTextSize(size, 1f);
		drawText(text, x + w / 2f, y + h / 2f, 5);
	}

	public void drawImage(BitmapHolder image, float x, float y, int anchor)
	{
		if (image == null)
			return;
		canvas.drawBitmap(image.bitmap, x - anchorOffset(anchor & 3, image.width), y - anchorOffset(anchor >> 2, image.height), paint);
	}

	public void drawImageScaled(BitmapHolder image, float x, float y, int anchor, float scale)
	{
		float w = image.width * scale;
		float h = image.height * scale;
		float left = x - ((anchor & 3) == 1 ? w / 2 : (anchor & 3) == 2 ? w : 0);
		float top = y - ((anchor >> 2) == 1 ? h / 2 : (anchor >> 2) == 2 ? h : 0);
		canvas.drawBitmap(image.bitmap, null, new RectF(left, top, left + w, top + h), paint);
	}

	/** Draws frame number frame of row style of the sheet with its top-left corner at x, y. */
	public void drawFrame(SpritePair sheet, int style, int frame, int x, int y)
	{
		int[] row = sheet.data[style];
		int sx = row[frame * 4];
		int sy = row[frame * 4 + 1];
		int w = row[frame * 4 + 2];
		int h = row[frame * 4 + 3];
		canvas.drawBitmap(sheet.image.bitmap, new Rect(sx, sy, sx + w, sy + h), new Rect(x, y, x + w, y + h), paint);
	}

	public BitmapHolder loadImage(int resId, ResourceLoader loader)
	{
		BitmapHolder b = (BitmapHolder) loader.get(resId);
		if (b == null)
		{
			b = new BitmapHolder(BitmapFactory.decodeResource(loader.context.getResources(), resId));
			loader.put(resId, b);
		}
		return b;
	}

	/** Reads a frame table: a line per row, "x,y,w,h" per frame separated by spaces. */
	public int[][] loadSpriteData(int resId, ResourceLoader loader)
	{
		int[][] data = (int[][]) loader.get(resId);
		if (data != null)
			return data;
		ArrayList<int[]> rows = new ArrayList<int[]>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(loader.context.getResources().openRawResource(resId))))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				String[] parts = line.trim().split("[ ,]+");
				if (line.trim().isEmpty())
					continue;
				int[] row = new int[parts.length];
				for (int i = 0; i < parts.length; i++)
					row[i] = Integer.parseInt(parts[i]);
				rows.add(row);
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException("frame table " + resId, e);
		}
		data = rows.toArray(new int[0][]);
		loader.put(resId, data);
		return data;
	}

	public BitmapHolder createImage(int width, int height)
	{
		return new BitmapHolder(Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888));
	}

	/** A new image kept in the loader under name, so clearing the loader releases it. */
	public BitmapHolder createImage(int width, int height, String name, ResourceLoader loader)
	{
		BitmapHolder b = createImage(width, height);
		loader.put(name, b);
		return b;
	}

	public SpritePair createSpritePair()
	{
		return new SpritePair();
	}

	/** Clears the drawing to black and the paint to full opacity. */
	public void clearCache()
	{
		bitmap.eraseColor(Color.BLACK);
		paint.setAlpha(255);
	}

	public void release()
	{
		bitmap.recycle();
	}
}
