/*
 * Attaches the ad view to the root layout unless it is missing or already attached.
 */
package com.selrolio;

class ShowAdTask implements Runnable
{
	final MainGame game;

	ShowAdTask(MainGame game)
	{
		this.game = game;
	}

	public void run()
	{
		if (game.adView != null && game.adView.getParent() == null)
			game.rootLayout.addView(game.adView);
	}
}
