/*
 * Robolectric tests of the CLASSIC mode (GameScene), run through Play. start() opens menu item 1
 * and waits until the board is in FIELD_PLAYING. take() taps a block by its number and runs two
 * short frames. The tests cover the order of takes, the result timing, the rank panel's name rules
 * and saved tables, pause, sound and quality, the release of resources on leaving, and the clamped
 * score. Every test sets p, through start() or by making its own Play.
 */
package com.selrolio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.selrolio.GameScene.FieldState;
import com.selrolio.GameScene.SceneState;

import lib.game.engine.BitmapHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The CLASSIC game (menu item 1, GameScene) and its rank panel, played through MainGame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClassicGameTest
{
	Play p;
	GameScene s;

	/** Menu item 1, then frames until the fade-in and the fall-in are over. */
	void start()
	{
		p = new Play();
		p.frames(1, 30).toMenu().tapSprite(1);
		s = (GameScene) p.view.scene;
		// 50 frames of 50 ms are enough for the fade-in and the fall-in in these tests. The
		// assertion stops a test early if the board is not yet playable.
		p.frames(50, 50);
		assertEquals(FieldState.FIELD_PLAYING, s.board.state);
	}

	/** Taps the block showing n (its number is n - 1). */
	void take(int n)
	{
		// Only the block numbered n - 1 is tapped, so a number out of order or already taken
		// changes nothing.
		for (GameScene.Block b : s.board.blocks)
			if (b != null && b.number == n - 1)
				p.tap((int) b.x, (int) b.y);
		p.frames(2, 30);
	}

	/** Clears the board, lets the result panel come in and taps on to the rank panel. */
	GRankView toRankPanel()
	{
		for (int n = 1; n <= 25; n++)
			take(n);
		// Unlike the arcade helper, the state on the way is not checked here; the caller checks
		// the panel it gets back.
		p.frames(30, 100).tap(240, 400).frames(15, 100);
		return s.rankView;
	}

	boolean played(int resId)
	{
		// Reads Robolectric's record of resources played on the SoundPool. The pool is made only
		// inside Sound.play while sound is enabled, so this needs at least one sound played first.
		return shadowOf(p.view.sound.pool).wasResourcePlayed(resId);
	}

	void click(GRankView v, int id)
	{
		v.findViewById(id).performClick();
		p.frames(2, 30);
	}

	@Test
	public void menuItemOneStartsClassicAndBlocksAreTakenInOrder()
	{
		p = new Play();
		// start() is not used here, because this test must tap while the board is still in
		// FIELD_RESTART, after 25 frames.
		p.frames(1, 30).toMenu().tapSprite(1).frames(25, 50);
		s = (GameScene) p.view.scene;
		assertEquals(FieldState.FIELD_RESTART, s.board.state);
		GameScene.Board.Effect one = null;
		// The falling block numbered 0 is found among the effects; tapping it starts play with a
		// full board.
		for (GameScene.Board.Effect e : s.board.fallingBlocks)
			one = ((GameScene.Board.FallingBlock) e).number == 0 ? e : one;
		p.tap((int) one.x, (int) one.y).frames(40, 50);
		assertEquals(FieldState.FIELD_PLAYING, s.board.state);
		assertEquals(25, s.board.countBlocks());
		take(2);
		assertEquals(25, s.board.countBlocks());
		// Block 1 is the right one, so it goes and the ok sound is played.
		take(1);
		assertEquals(24, s.board.countBlocks());
		assertTrue(played(R.raw.common_ok));
		// 3 is out of order and ignored. 2 is taken, so the next wanted index is 2 and 23 blocks
		// are left.
		take(3);
		take(2);
		assertEquals(2, s.board.nextNumber);
		assertEquals(23, s.board.countBlocks());
	}

	@Test
	public void lastFadeEndsGameWithResultThenRankPanelShowsTime()
	{
		start();
		for (int n = 1; n <= 25; n++)
			take(n);
		// The last block is gone, but its fade still runs, and the state stays GAME_START until
		// the fade ends.
		assertEquals(0, s.board.countBlocks());
		assertFalse(s.board.fadeEffects.isEmpty());
		assertEquals(SceneState.GAME_START, s.state);
		p.frames(20, 30);
		assertEquals(SceneState.GAME_RESULT, s.state);
		p.frames(25, 100);
		assertFalse(s.fading);
		assertTrue(s.startTimeText.matches("\\d+ : \\d+ : \\d+") && s.endTimeText.matches("\\d+ : \\d+ : \\d+"));
		long ms = s.elapsedTime;
		p.tap(240, 400).frames(15, 100);
		// The score is 999999 minus the elapsed milliseconds, so a faster round scores higher.
		assertEquals(999999 - ms, p.view.record.getElapsed());
		GRankView v = s.rankView;
		assertSame(p.activity.overlayLayout, v.getParent());
		// Only digits and dots are kept, then split at the dot. Example: "12.345" gives 12 * 1000
		// + 345 = 12345, which must lie within 999 ms above the elapsed time.
		String[] shown = ((TextView) v.findViewById(R.id.appd_score)).getText().toString().replaceAll("[^0-9.]", "").split("\\.");
		long t = Long.parseLong(shown[0]) * 1000 + Long.parseLong(shown[1]);
		assertTrue(t >= ms && t < ms + 999);
	}

	@Test
	public void rankPanelChecksNameKeepsScoreThenPlaysAgainOrReturnsToMenu() throws InterruptedException
	{
		start();
		GRankView v = toRankPanel();
		// Table 1 is the CLASSIC local table.
		RankTable t = p.view.settings.localRanks[1];
		// A space is not allowed: the info message is shown and nothing is written to the table.
		v.nameInput.setText("a b");
		click(v, R.id.appd_bt1);
		assertEquals(p.activity.getString(R.string.selrolio_info_input), p.view.dialogMessage);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(t.get(0).nation);
		v.nameInput.setText("abcdefghijkl");
		// 6 is EditorInfo.IME_ACTION_DONE. Twelve letters are cut to ten, with a message about the
		// limit.
		v.nameInput.onEditorAction(6);
		assertEquals("abcdefghij", v.nameInput.getText().toString());
		assertTrue(p.view.dialogMessage.contains("10 letters"));
		v.nameInput.setText("");
		// An empty name is kept as NoName. Reset detaches the panel and restarts the same scene.
		click(v, R.id.appd_reset);
		assertEquals("NoName", t.get(0).name);
		assertNull(v.getParent());
		p.frames(30, 50);
		assertSame(s, p.view.scene);
		assertEquals(FieldState.FIELD_PLAYING, s.board.state);
		assertEquals(25, s.board.countBlocks());
		v = toRankPanel();
		assertEquals("NoName", v.nameInput.getText().toString());
		v.nameInput.setText("Ann_1");
		v.findViewById(R.id.appd_bt1).performClick();
		// The scene change runs on a frame thread, as GameThread does; the panel is detached later.
		Thread frameThread = new Thread(p.view::frame);
		frameThread.start();
		frameThread.join();
		p.frames(2, 30);
		assertEquals(LogoScene.LogoState.LOGO_MENU, p.logo().state);
		// The table is sorted by time, highest first, and holds exactly two entries; both names
		// are there in either order.
		assertTrue(t.get(0).time >= t.get(1).time && t.get(2).nation == null);
		assertTrue((t.get(0).name + t.get(1).name).matches("Ann_1NoName|NoNameAnn_1"));
		Settings saved = new Settings();
		p.view.storage.load(saved);
		assertEquals(t.get(1).time, saved.localRanks[1].get(1).time);
		p.tapSprite(3);
		assertEquals(LogoScene.LogoState.LOGO_RANK, p.logo().state);
	}

	@Test
	public void pauseNoResumesAndSoundAndQualityAreSaved()
	{
		start();
		// Taking 1 first means the pause must keep the board state, so 2 can still be taken after
		// resuming.
		take(1);
		p.tapSprite(10);
		assertEquals(SceneState.GAME_PAUSE, s.state);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		p.frames(2, 30);
		assertEquals(SceneState.GAME_START, s.state);
		take(2);
		assertEquals(23, s.board.countBlocks());
		p.tapSprite(30).tapSprite(31);
		assertFalse(p.view.sound.enabled);
		// The toggles also swap the sprites' images to the off and low bitmaps.
		assertSame(p.view.imageLoader.get(R.drawable.sound_off), p.view.spriteManager.sprites[30].image);
		assertSame(p.view.imageLoader.get(R.drawable.low), p.view.spriteManager.sprites[31].image);
		Settings saved = new Settings();
		p.view.storage.load(saved);
		assertEquals(0f, saved.volume, 0f);
		assertEquals(1, saved.quality);
		// Tapping sound again turns it back on and saves volume 1.
		p.tapSprite(30);
		p.view.storage.load(saved);
		assertTrue(p.view.sound.enabled);
		assertEquals(1f, saved.volume, 0f);
	}

	@Test
	public void pauseYesLeavesGameReleasedAndMenuWorksAgain()
	{
		start();
		// The bitmaps are held before leaving, so they can be checked as recycled afterwards.
		BitmapHolder block = s.blockBitmaps[0];
		BitmapHolder exit = p.view.spriteManager.sprites[10].baseImage;
		p.tapSprite(10);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		p.frames(3, 30);
		assertEquals(LogoScene.LogoState.LOGO_MENU, p.logo().state);
		assertTrue(block.bitmap.isRecycled() && exit.bitmap.isRecycled());
		assertNull(s.board);
		assertNull(p.view.spriteManager.sprites[31].image);
		// Starting from the menu again builds a new scene, not the released one.
		p.tapSprite(1).frames(40, 50);
		assertNotSame(s, p.view.scene);
		assertEquals(25, ((GameScene) p.view.scene).board.countBlocks());
	}

	@Test
	public void resultTapScoresRankAnd999999MinusMsClampedAtZero()
	{
		start();
		// Each pass forces the result state with the fade over, then taps. 12345 ms scores 987654,
		// and 1000000 ms would give -1, which is clamped to 0.
		s.endTimeText = "0 : 0 : 0";
		for (long ms : new long[] {12345, 1000000})
		{
			s.changeState(SceneState.GAME_RESULT);
			s.fading = false;
			s.elapsedTime = ms;
			p.tap(240, 400);
			assertEquals(SceneState.GAME_NETRESULT, s.state);
		}
		assertEquals(0, p.view.record.getElapsed());
		assertEquals(1, p.view.record.rank);
	}

	@Test
	public void nameRulesOnDone()
	{
		p = new Play();
		// The panel is inflated on its own, with no round played, to check the name rules alone.
		GRankView v = (GRankView) p.activity.inflater.inflate(R.layout.selrolio_rankview, null);
		v.game = p.view;
		v.initViews();
		v.nameInput.setText("Abc_123456");
		v.nameInput.onEditorAction(6);
		// Letters, digits and underscore up to ten characters are accepted. "ab-c" is refused, so
		// the previous name stays.
		assertEquals("Abc_123456", p.view.record.name);
		v.nameInput.setText("ab-c");
		v.nameInput.onEditorAction(6);
		assertEquals("Abc_123456", p.view.record.name);
		assertEquals(p.activity.getString(R.string.selrolio_info_input), p.view.dialogMessage);
		v.nameInput.setText("");
		v.nameInput.onEditorAction(6);
		assertEquals("NoName", p.view.record.name);
	}

	@Test
	public void localTableKeepsSixBestFirstAndSavesThem()
	{
		p = new Play();
		// Seven scores go into a table of six, so the lowest one, 100, drops out; the rest are
		// saved highest first, and table 0 stays empty.
		for (int time : new int[] {500, 900, 100, 700, 300, 800, 600})
			p.view.rankClient.submit(1, time, "P" + time);
		Settings saved = new Settings();
		p.view.storage.load(saved);
		int[] best = {900, 800, 700, 600, 500, 300};
		for (int i = 0; i < 6; i++)
			assertEquals("P" + best[i], saved.localRanks[1].get(i).name);
		assertNull(saved.localRanks[0].get(0).nation);
	}
}
