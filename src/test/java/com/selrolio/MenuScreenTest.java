/*
 * Walks the game to its menu, then posts the select-game event with a chosen nextScene and checks
 * the state the new MenuScreen starts in. Each test then taps sprites by index and reads
 * MenuScreen.state after each tap.
 */
package com.selrolio;

import static org.junit.Assert.*;

import lib.game.engine.Screen;
import lib.game.engine.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The template menu that EVT_SELECTGAME opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuScreenTest
{
	static MenuScreen open(Play p, int nextScene)
	{
		// nextScene has to be set before the event is posted. Two 30 ms frames let the event be
		// handled and the scene switch. The cast fails if the scene is not a MenuScreen.
		GameView.events.nextScene = nextScene;
		GameView.events.post(GameEvents.Event.EVT_SELECTGAME);
		p.frames(2, 30);
		return (MenuScreen) p.view.scene;
	}

	@Test
	public void exitOnTitleReturnsToLogo()
	{
		Play p = new Play().toMenu();
		assertEquals(MenuScreen.MenuState.S_TITLE, open(p, 0).state);
		Sprite exit = p.view.spriteManager.sprites[0];
		// The EXIT sprite must lie within the screen's width and height, or a tap on its middle
		// could miss.
		assertTrue("EXIT on screen", exit.left >= 0 && exit.right <= Screen.width && exit.bottom <= Screen.height);
		p.tapSprite(0).frames(1, 30);
		assertTrue(p.view.scene instanceof LogoScene);
	}

	@Test
	public void menuStatesMoveOnClicks()
	{
		Play p = new Play().toMenu();
		MenuScreen m = open(p, 4);
		assertEquals(MenuScreen.MenuState.S_MAINMENU, m.state);
		p.tapSprite(0);
		assertEquals(MenuScreen.MenuState.S_GAMEMENU, m.state);
		// In the game menu, sprite 1 replaces the whole scene, after one more frame, with a new
		// MenuScreen that starts in S_TITLE.
		p.tapSprite(1).frames(1, 30);
		assertNotSame(m, p.view.scene);
		assertEquals(MenuScreen.MenuState.S_TITLE, ((MenuScreen) p.view.scene).state);
	}

	@Test
	public void backAndTitleLeaveTheRankAndOptionMenus()
	{
		Play p = new Play().toMenu();
		MenuScreen m = open(p, 7);
		assertEquals(MenuScreen.MenuState.S_RANKMENU, m.state);
		// Sprite 10 leads back from the rank menu, sprite 2 opens the option menu and sprite 11
		// goes to the title.
		p.tapSprite(10);
		assertEquals(MenuScreen.MenuState.S_MAINMENU, m.state);
		p.tapSprite(2);
		assertEquals(MenuScreen.MenuState.S_OPTIONMENU, m.state);
		p.tapSprite(11);
		assertEquals(MenuScreen.MenuState.S_TITLE, m.state);
	}
}
