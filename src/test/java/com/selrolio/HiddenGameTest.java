/*
 * Robolectric tests of the hidden mode, menu item 2 (SelroLioGame), that check what is drawn on
 * the screen through the pixels of the painter's bitmap. shows() matches an image's opaque inner
 * pixels against the screen at a position, and cellShows() centres that image on a board cell. The
 * tests check that the blocks are taken in order, which image each cell shows while blocks land,
 * the result and the saved score, the next-number label, pause, sound and quality.
 */
package com.selrolio;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import lib.game.engine.BitmapHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HiddenGameTest
{
	Play p;

	/** Menu item 2, then frames of 100 ms (the fall-in moves in 100 ms steps). */
	SelroLioGame start(int frames)
	{
		p = new Play();
		p.toMenu().tapSprite(2).frames(frames, 100);
		return (SelroLioGame) p.view.scene;
	}

	/** The screen shows img's opaque middle (10 px in from each edge) with its top left at left, top. */
	boolean shows(BitmapHolder img, float left, float top)
	{
		// Only fully opaque image pixels (alpha 255) are compared, and a 10 px margin is skipped
		// on each side. Columns past the screen's right edge are not checked, but the bottom edge
		// is not clamped.
		Bitmap screen = p.view.painter.bitmap;
		for (int y = 10; y < img.height - 10; y++)
			for (int x = 10; x < img.width - 10 && left + x < screen.getWidth(); x++)
			{
				int c = img.bitmap.getPixel(x, y);
				if (c >>> 24 == 255 && screen.getPixel((int) left + x, (int) top + y) != c)
					return false;
			}
		return true;
	}

	boolean cellShows(SelroLioGame g, int i, BitmapHolder img)
	{
		// Block x, y is the cell's centre, so half the image size is taken off to get its top
		// left.
		return shows(img, g.field.cells[i].x - img.width / 2, g.field.cells[i].y - img.height / 2);
	}

	/** Taps the block numbered n, if it is on the board. */
	void tapBlock(SelroLioGame g, int n)
	{
		for (SelroLioGame.Block b : g.field.cells)
			if (b != null && b.colorIndex == n - 1)
				p.tap((int) b.x, (int) b.y);
		p.frames(1, 100);
	}

	int blocks(SelroLioGame g)
	{
		return g.field.countBlocks();
	}

	@Test
	public void menuItem2StartsHiddenGameTakenInOrder()
	{
		// After 60 frames every cell shows image 63, the one the assertion message calls ?.
		SelroLioGame g = start(60);
		assertEquals(25, blocks(g));
		for (int i = 0; i < 25; i++)
			assertTrue("block " + i + " shows ?", cellShows(g, i, g.blockImages[63]));
		// 2 before 1 is ignored. Then 1 and 2 go, leaving 23. 4 is out of order and ignored, and 3
		// leaves 22.
		tapBlock(g, 2);
		assertEquals(25, blocks(g));
		tapBlock(g, 1);
		tapBlock(g, 2);
		assertEquals(23, blocks(g));
		tapBlock(g, 4);
		assertEquals(23, blocks(g));
		tapBlock(g, 3);
		assertEquals(22, blocks(g));
	}

	@Test
	public void landedBlockShowsQuestionMarkFallingOneItsNumber()
	{
		SelroLioGame g = start(1);
		// Blocks land one by one, and the test expects cell 9 to hold the latest to land. That
		// block shows its own number, while the earlier block in cell 0 already shows image 63.
		while (blocks(g) < 10)
			p.frames(1, 100);
		SelroLioGame.Block landing = g.field.cells[9];
		assertTrue(cellShows(g, 9, g.blockImages[landing.colorIndex]));
		assertFalse(cellShows(g, 9, g.blockImages[63]));
		assertTrue(cellShows(g, 0, g.blockImages[63]));
		assertFalse(cellShows(g, 0, g.blockImages[g.field.cells[0].colorIndex]));
	}

	@Test
	public void clearedBoardGivesResultThenRankPanelKeepsHiddenScore()
	{
		SelroLioGame g = start(60);
		for (int n = 1; n <= 25; n++)
			tapBlock(g, n);
		p.frames(10, 100);
		assertEquals(SelroLioGame.SceneState.GAME_RESULT, g.sceneState);
		p.frames(25, 100).tap(240, 400).frames(15, 100);
		assertSame(p.activity.overlayLayout, g.rankView.getParent());
		g.rankView.findViewById(R.id.appd_bt1).performClick();
		p.frames(2, 100);
		RankTable.Entry e = p.view.settings.localRanks[2].get(0);
		assertEquals("NoName", e.name);
		// Table 2 takes the hidden mode's score, 999999 minus the elapsed ms, under the name
		// NoName; table 1 gets nothing.
		assertEquals(999999 - g.elapsedMs, e.time);
		assertNull(p.view.settings.localRanks[1].get(0).nation);
		Settings saved = new Settings();
		p.view.storage.open();
		p.view.storage.load(saved);
		p.view.storage.close();
		assertEquals(e.time, saved.localRanks[2].get(0).time);
		assertEquals(LogoScene.LogoState.LOGO_MENU, p.logo().state);
	}

	@Test
	public void pauseSoundQualityAndNextLabel()
	{
		SelroLioGame g = start(60);
		BitmapHolder label = p.view.spriteManager.sprites[50].baseImage;
		// The label's right edge is at x 400, centred on y 35. The next block's image is centred
		// at 445, 35 with half-size 44, and after block 1 is taken it shows block 2's image, index
		// 1.
		assertTrue(shows(label, 400 - label.width, 35 - label.height / 2));
		assertTrue(shows(g.blockImages[0], 445 - 44, 35 - 44));
		tapBlock(g, 1);
		assertTrue(shows(g.blockImages[1], 445 - 44, 35 - 44));

		p.tapSprite(30);
		assertFalse(p.view.sound.enabled);
		p.tapSprite(31);
		Settings saved = new Settings();
		p.view.storage.open();
		p.view.storage.load(saved);
		p.view.storage.close();
		assertEquals(0, saved.volume, 0);
		assertEquals(1, saved.quality);

		// The negative button resumes play and a take still works after it; the positive button
		// leaves for the menu.
		p.tapSprite(10);
		assertEquals(SelroLioGame.SceneState.GAME_PAUSE, g.sceneState);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		p.frames(2, 100);
		assertEquals(SelroLioGame.SceneState.GAME_START, g.sceneState);
		tapBlock(g, 2);
		assertEquals(23, blocks(g));
		p.tapSprite(10);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		p.frames(3, 100);
		assertEquals(LogoScene.LogoState.LOGO_MENU, p.logo().state);
	}
}
