package com.selrolio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import lib.game.engine.Sprite;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the game as a player would: frames with time passing, taps at points and on sprites.
 */
class Play
{
	final ActivityController<MainGame> controller;
	final MainGame activity;
	final GameView view;

	Play()
	{
		GameView.events = new GameEvents();
		controller = Robolectric.buildActivity(MainGame.class).setup();
		activity = controller.get();
		view = activity.gameView;
	}

	/** n frames of ms milliseconds each; UI-thread tasks run between them. */
	Play frames(int n, int ms)
	{
		for (int i = 0; i < n; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
			view.frame();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return this;
	}

	Play tap(int x, int y)
	{
		view.input.buttons[0].x = x;
		view.input.buttons[0].y = y;
		view.input.buttons[0].pressed = true;
		return frames(1, 30);
	}

	/** Taps the middle of sprite id and lets its press run out into a click. */
	Play tapSprite(int id)
	{
		Sprite s = view.spriteManager.sprites[id];
		tap((s.left + s.right) / 2, (s.top + s.bottom) / 2);
		return frames(12, 30);
	}

	/** From the start to the menu: logo, title, a tap, the menu's fade-in. */
	Play toMenu()
	{
		frames(3, 600).frames(3, 600).tap(10, 10);
		return frames(3, 600);
	}

	LogoScene logo()
	{
		return (LogoScene) view.scene;
	}
}
