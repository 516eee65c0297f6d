package com.selrolio;

import android.os.Handler;
import android.os.Looper;

/**
 * The UI-thread handler the activity hands to each scene.
 */
class MainHandler extends Handler
{
	final MainGame game;

	MainHandler(MainGame game)
	{
		super(Looper.getMainLooper());
		this.game = game;
	}
}
