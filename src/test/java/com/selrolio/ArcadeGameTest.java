/*
 * Robolectric tests that play the ARCADE mode through Play and check the 5x5 board, the scene
 * state and the saved ranks. start() opens menu item 0 and settles the board. take() taps a block
 * by its number and settles again. grid() and without() give a before/after model of the board
 * that each take is checked against cell by cell. Two tests call Board methods directly,
 * placeBlock, dropBlock and shiftColumns, to check landing and column shifts apart from play.
 * Every test calls start() first, which replaces p and s.
 */
package com.selrolio;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.selrolio.GameScreen.FieldState;
import com.selrolio.GameScreen.GameState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The ARCADE game (menu item 0, GameScreen): falling blocks, shifting columns, its rank panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArcadeGameTest
{
	/**
	 * Set by start(); s is the scene that menu item 0 opened, read directly by the assertions.
	 */
	Play p;
	GameScreen s;

	/** Menu item 0, then frames until the fade-in and the fall-in are over. */
	void start()
	{
		p = new Play();
		p.frames(1, 30).toMenu().tapSprite(0);
		s = (GameScreen) p.view.scene;
		settle();
	}

	/** Frames until nothing moves and the board waits for a tap (or the game is over). */
	void settle()
	{
		// The || holds while blocks are moving, or while the field is neither playing nor over.
		// The cap of 200 frames of 100 ms keeps a board that never settles from hanging the test.
		for (int i = 0; i < 200 && (s.board.movingBlocks.size() > 0 || s.board.fieldState != FieldState.FIELD_PLAYING
				&& s.board.fieldState != FieldState.FIELD_GAMEOVER); i++)
			p.frames(1, 100);
	}

	/** Taps the block showing n (its colorId is n - 1) and lets the board settle. */
	void take(int n)
	{
		// A number already taken matches no block, so nothing is tapped and only settle() runs.
		for (GameScreen.Block b : s.board.cells)
			if (b != null && b.colorId == n - 1)
				p.tap((int) b.x, (int) b.y);
		settle();
	}

	/** The numbers on the 5x5 board, -1 for an empty cell. */
	int[] grid()
	{
		// Row-major: cell y * 5 + x, with row 4 as the bottom row.
		int[] g = new int[25];
		for (int i = 0; i < 25; i++)
			g[i] = s.board.cells[i] == null ? -1 : s.board.cells[i].colorId;
		return g;
	}

	/** g with block v taken: its column closes up from the bottom, emptied columns go, the rest stand right. */
	static int[] without(int[] g, int v)
	{
		// Each column is read from the bottom up, skipping empty cells and v, so the blocks above
		// a taken one close the gap. A column left with nothing is dropped.
		List<List<Integer>> cols = new ArrayList<>();
		for (int x = 0; x < 5; x++) {
			List<Integer> c = new ArrayList<>();
			for (int y = 4; y >= 0; y--)
				if (g[y * 5 + x] >= 0 && g[y * 5 + x] != v)
					c.add(g[y * 5 + x]);
			if (!c.isEmpty())
				cols.add(c);
		}
		int[] r = new int[25];
		Arrays.fill(r, -1);
		// With n columns left, column i goes to x = 5 - n + i, against the right edge, and its
		// k-th block from the bottom goes to row 4 - k. Example: 2 columns left, the first
		// bottom-up [a, b] lands at r[23] = a and r[18] = b.
		for (int i = 0; i < cols.size(); i++)
			for (int k = 0; k < cols.get(i).size(); k++)
				r[(4 - k) * 5 + 5 - cols.size() + i] = cols.get(i).get(k);
		return r;
	}

	void click(int id)
	{
		p.activity.overlayLayout.findViewById(id).performClick();
		p.frames(20, 100);
	}

	/** Clears the board, lets the result panel come in and taps on to the rank panel. */
	GRankView toRankPanel()
	{
		// Taking 1 to 25 in order empties the board; 30 frames let the result panel come in before
		// the tap at 240, 400.
		for (int n = 1; n <= 25; n++)
			take(n);
		p.frames(30, 100);
		assertEquals(GameState.GAME_RESULT, s.state);
		p.tap(240, 400).frames(15, 100);
		assertSame(p.activity.overlayLayout, s.rankView.getParent());
		return s.rankView;
	}

	@Test
	public void menuItem0StartsArcadeWhereTakenBlocksDropAndColumnsShift()
	{
		start();
		assertEquals(25, s.board.countBlocks());
		int[] g = grid();
		// Block 2 before block 1 is out of order, so the board must be unchanged.
		take(2);
		assertArrayEquals(g, grid());
		int shifts = 0;
		for (int n = 1; n <= 25; n++) {
			int[] expected = without(g, n - 1);
			int at = Arrays.stream(g).boxed().toList().indexOf(n - 1);
			// alone: the block is the only one in its column. left: some block stands in a column
			// to its left. Both together mean taking it empties a column and the columns on its
			// left move right, so at least one take in the round must be such a shift.
			boolean alone = true, left = false;
			for (int i = 0; i < 25; i++) {
				alone &= g[i] < 0 || i == at || i % 5 != at % 5;
				left |= g[i] >= 0 && i % 5 < at % 5;
			}
			shifts += alone && left ? 1 : 0;
			take(n);
			assertArrayEquals("after " + n, expected, grid());
			g = expected;
		}
		assertTrue(shifts > 0);
		assertEquals(0, s.board.countBlocks());
	}

	@Test
	public void clearedBoardEndsWithRankPanelKeepingArcadeScores()
	{
		start();
		GRankView v = toRankPanel();
		// Reset removes the panel and starts a new round in the same scene, with a full board
		// again.
		click(R.id.appd_reset);
		assertNull(s.rankView);
		assertNull(v.getParent());
		settle();
		assertEquals(GameState.GAME_START, s.state);
		assertEquals(25, s.board.countBlocks());
		toRankPanel();
		click(R.id.appd_bt1);
		assertEquals(LogoScene.LogoState.LOGO_MENU, p.logo().state);
		Settings saved = new Settings();
		new Storage(p.activity).load(saved);
		// Two rounds give two entries in table 0, the first named NoName; table 1 keeps no entry.
		assertNotNull(saved.localRanks[0].get(1).nation);
		assertEquals("NoName", saved.localRanks[0].get(0).name);
		assertNull(saved.localRanks[1].get(0).nation);
		p.frames(3, 600).tapSprite(3);
		assertEquals(LogoScene.LogoState.LOGO_RANK, p.logo().state);
	}

	@Test
	public void pauseSoundAndQualityWorkInPlay()
	{
		start();
		// Sprites 30 and 31 toggle sound and quality, and both settings are saved at once.
		p.tapSprite(30).tapSprite(31);
		Settings saved = new Settings();
		new Storage(p.activity).load(saved);
		assertEquals(0f, saved.volume, 0f);
		assertFalse(p.view.sound.enabled);
		assertEquals(1, saved.quality);
		p.tapSprite(10);
		assertEquals(GameState.GAME_PAUSE, s.state);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button resumes play; the positive one, below, leaves for the menu.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		p.frames(2, 30);
		assertEquals(GameState.GAME_START, s.state);
		p.tapSprite(10);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		p.frames(3, 600);
		assertEquals(LogoScene.LogoState.LOGO_MENU, p.logo().state);
	}

	@Test
	public void fallingBlockLandsOnFirstOccupiedCellOrBottomRow()
	{
		start();
		GameScreen.Board b = s.board;
		Arrays.fill(b.cells, null);
		// Cell 22 sits in the bottom row of column 2. Cell 2 is the top of that column and cell 1
		// the top of the empty column 1.
		b.placeBlock(22, 5);
		b.placeBlock(2, 7);
		b.placeBlock(1, 9);
		b.dropBlock(2, b.cellHeight * 0.8f);
		b.dropBlock(1, b.cellHeight * 0.8f);
		settle();
		// Block 7 stops above the occupied cell 22, at 17. Block 9 finds its column empty and
		// reaches the bottom row at 21.
		assertEquals(7, b.cells[17].colorId);
		assertEquals(9, b.cells[21].colorId);
		assertNull(b.cells[2]);
		assertNull(b.cells[16]);
	}

	@Test
	public void shiftedColumnKeepsItsOrderWithGapsClosed()
	{
		start();
		GameScreen.Board b = s.board;
		Arrays.fill(b.cells, null);
		// Column 0 holds blocks at rows 0, 2 and 4, and cells 22 to 24 fill the right of the
		// bottom row, so column 1 is empty.
		b.placeBlock(0, 3);
		b.placeBlock(10, 4);
		b.placeBlock(20, 6);
		for (int i = 22; i < 25; i++)
			b.placeBlock(i, i);
		b.clearStats[0] = 1;
		b.shiftColumns();
		settle();
		// Column 0 moves right into column 1 with its order kept (6 at the bottom, then 4, then
		// 3), and the gaps between them are closed.
		assertEquals(6, b.cells[21].colorId);
		assertEquals(4, b.cells[16].colorId);
		assertEquals(3, b.cells[11].colorId);
		assertNull(b.cells[6]);
		assertNull(b.cells[20]);
	}
}
