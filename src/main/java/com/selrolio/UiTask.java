package com.selrolio;

class UiTask implements Runnable
{
	final MainGame game;

	UiTask(MainGame game)
	{
		this.game = game;
	}

	/** Brings the banner back when it is not shown. */
	public void run()
	{
		game.showAdView();
	}
}
