/*
 * Starts MainGame under Robolectric and checks the logo, title and menu sequence and the banner
 * request. It checks that settings survive into a new activity, and that pausing, rotation and
 * recreation keep the same scene. It covers the two ways to quit and the local ranking screen when
 * no server is set. Smaller tests pin the sprite box placement for three anchors, the rule that a
 * sprite is clicked only after its press runs out, and a storage save and load round trip.
 */
package com.selrolio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import lib.game.engine.BitmapHolder;
import lib.game.engine.Painter;
import lib.game.engine.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	@Test
	public void logoThenTitleThenMenuAndBannerRequested()
	{
		Play p = new Play();
		p.frames(1, 30);
		// The banner request is made by the end of the first frame, and the logo still starts in
		// LOGO_INIT.
		assertNotNull(p.activity.adView.lastRequest);
		assertEquals(LogoScene.LogoState.LOGO_INIT, p.logo().state);
		// the logo fades in on white
		p.frames(1, 100);
		assertEquals(Color.WHITE, p.view.painter.bitmap.getPixel(2, 2));
		// Three 600 ms frames reach the title. Three more and a tap reach the menu, the same steps
		// Play.toMenu takes.
		p.frames(3, 600);
		assertEquals(LogoScene.LogoState.LOGO_TITLE, p.logo().state);
		p.frames(3, 600).tap(10, 10);
		assertEquals(LogoScene.LogoState.LOGO_MENU, p.logo().state);
	}

	@Test
	public void soundAndQualityAreSavedAndReadBackAtNextStart()
	{
		Play p = new Play().toMenu();
		BitmapHolder soundOn = p.view.spriteManager.sprites[20].baseImage;
		// Sprite 20 turns sound off and swaps its image. Sprite 30 sets quality 1.
		p.tapSprite(20).tapSprite(30);
		assertFalse(p.view.sound.enabled);
		assertNotSame(soundOn, p.view.spriteManager.sprites[20].baseImage);
		assertEquals(1, p.view.settings.quality);
		// The activity is destroyed before a new Play starts, so the second instance has to read
		// both values back from storage.
		p.controller.pause().stop().destroy();

		Play next = new Play();
		assertFalse(next.view.sound.enabled);
		assertEquals(1, next.view.settings.quality);
		next.tapSprite(20);
	}

	@Test
	public void pauseResumeAndRotationKeepTheGame()
	{
		Play p = new Play().toMenu().tapSprite(1).frames(20, 50);
		BaseScene scene = p.view.scene;
		p.controller.pause().resume();
		Configuration turned = new Configuration(p.activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		p.controller.configurationChange(turned);
		// A rotation leaves the same activity in place, and the running scene goes on.
		assertSame(p.activity, p.controller.get());
		assertSame(scene, p.controller.get().gameView.scene);
		p.frames(1, 30);
		assertSame(scene, p.view.scene);
		// a change the activity does not handle itself recreates it; the kept view goes on in it
		p.controller.recreate();
		MainGame again = p.controller.get();
		assertNotSame(p.activity, again);
		assertSame(p.view, again.gameView);
		assertSame(again, p.view.activity);
		assertSame(again.overlayLayout, p.view.getParent());
		p.frames(1, 30);
		assertSame(scene, p.view.scene);
	}

	@Test
	public void menuItemFourQuits()
	{
		Play p = new Play().toMenu().tapSprite(4);
		// Sprite 4 in the menu finishes the activity.
		assertTrue(p.activity.isFinishing());
	}

	@Test
	public void logoSpriteOpensWebPagePanel()
	{
		// Sprite 40 attaches a web view to the root layout.
		Play p = new Play().toMenu().tapSprite(40);
		assertNotNull(p.activity.webView);
		assertEquals(p.activity.rootLayout, p.activity.webView.getParent());
	}

	@Test
	public void backShowsToastThenSecondBackWhileShownQuits()
	{
		Play p = new Play().toMenu();
		// The first back only shows the exit toast. A second back while that toast is shown
		// finishes the activity.
		back(p);
		assertFalse(p.activity.isFinishing());
		Toast toast = ShadowToast.getLatestToast();
		assertEquals(p.activity.getString(R.string.selrolio_exit_info), ShadowToast.getTextOfLatestToast());
		// Android shows a text toast of a target-29 app as a view in a window of its own;
		// Robolectric keeps no view for it, so the test gives it one as the system would
		TextView shown = new TextView(p.activity);
		toast.setView(shown);
		p.activity.getWindowManager().addView(shown, new WindowManager.LayoutParams());
		back(p);
		assertTrue(p.activity.isFinishing());
	}

	static void back(Play p)
	{
		// Sends both halves of the key press, a down and then an up.
		p.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		p.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void localRankingAndItsTabWithoutServer()
	{
		// With no server property set, the rank screen shows only the local table.
		System.clearProperty("selrolio.server");
		Play p = new Play().toMenu();
		p.view.settings.localRanks[0].add("ANN", 999999 - 12345, "KOR");
		final List<String> texts = new ArrayList<String>();
		// Swaps in a painter that records every drawText string, so the test can check the drawn
		// rank line.
		p.logo().painter = new Painter(480, 804)
		{
			@Override
			public void drawText(String text, float x, float y, int anchor)
			{
				texts.add(text);
			}
		};
		p.tapSprite(3);
		assertEquals(LogoScene.LogoState.LOGO_RANK, p.logo().state);
		// The stored time 999999 - 12345 has to be drawn as "1st. 12.345sec".
		assertTrue(texts.toString(), texts.contains("1st. 12.345sec"));
		p.logo().painter = p.view.painter;
		p.tapSprite(10);
		assertEquals(LogoScene.LogoState.LOGO_MENU, p.logo().state);
		p.tapSprite(3).tapSprite(13);
		// Tab 13 with no server shows the server info dialog and leaves the state at LOGO_MENU.
		assertEquals(LogoScene.LogoState.LOGO_MENU, p.logo().state);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(p.activity.getString(R.string.selrolio_info_sever), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void anchorPlacesTheBox()
	{
		Sprite s = new Sprite();
		Painter painter = new Painter(10, 10);
		BitmapHolder img = painter.createImage(20, 10);
		// The image is 20 by 10, placed at (100, 50). Anchor 5 centres the box, giving left 100 -
		// 10 = 90 and top 50 - 5 = 45. Anchor 10 puts the point at the right and bottom, giving 80
		// and 40. Anchor 9 centres it across, giving left 90 and right 110.
		s.set(1, 100, 50, 0, 0, 5, img);
		assertEquals(90, s.left);
		assertEquals(45, s.top);
		s.set(1, 100, 50, 0, 0, 10, img);
		assertEquals(80, s.left);
		assertEquals(40, s.top);
		s.set(1, 100, 50, 0, 0, 9, img);
		assertEquals(90, s.left);
		assertEquals(110, s.right);
	}

	@Test
	public void aSpriteIsClickedOnlyAfterItsPressRunsOut()
	{
		Play p = new Play().toMenu();
		Sprite s = p.view.spriteManager.sprites[3];
		p.tap((s.left + s.right) / 2, (s.top + s.bottom) / 2);
		assertTrue(p.view.spriteManager.running);
		assertEquals(LogoScene.LogoState.LOGO_MENU, p.logo().state);
		// a second sprite touched during the press is not taken
		Sprite other = p.view.spriteManager.sprites[4];
		// Sprite 4 would quit, but while sprite 3's press runs this tap is ignored. After 12
		// frames only sprite 3's click has taken effect, opening the rank screen.
		p.tap((other.left + other.right) / 2, (other.top + other.bottom) / 2);
		p.frames(12, 30);
		assertEquals(LogoScene.LogoState.LOGO_RANK, p.logo().state);
		assertFalse(p.activity.isFinishing());
	}

	@Test
	public void settingsAndRankTablesRoundTrip()
	{
		Play p = new Play();
		Settings s = new Settings();
		s.volume = 0;
		s.quality = 1;
		s.bestScore = 77;
		s.localRanks[2].add("Ann", 990000, "KOR");
		s.localRanks[2].add("Bob", 995000, "USA");
		p.view.storage.open();
		// The storage must be opened before save or load and closed after each.
		p.view.storage.save(s);
		p.view.storage.close();
		Settings back = new Settings();
		p.view.storage.open();
		p.view.storage.load(back);
		p.view.storage.close();
		assertEquals(0, back.volume, 0);
		assertEquals(1, back.quality);
		assertEquals(77, back.bestScore);
		// Higher times sort first, so Bob's 995000 comes before Ann's 990000. Rows never filled
		// have a null nation.
		assertEquals("Bob", back.localRanks[2].get(0).name);
		assertEquals(990000, back.localRanks[2].get(1).time);
		assertNull(back.localRanks[2].get(2).nation);
		assertNull(back.localRanks[0].get(0).nation);
	}
}
