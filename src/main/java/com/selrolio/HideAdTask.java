/*
 * Removes the activity's ad view from its root layout when run.
 */
package com.selrolio;

class HideAdTask implements Runnable
{
	final MainGame game;

	HideAdTask(MainGame game)
	{
		this.game = game;
	}

	public void run()
	{
		game.rootLayout.removeView(game.adView);
	}
}
