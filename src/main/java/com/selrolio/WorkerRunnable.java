package com.selrolio;

class WorkerRunnable implements Runnable
{
	final MainGame game;

	WorkerRunnable(MainGame game)
	{
		this.game = game;
	}

	/** Counts a check of the banner and has the UI thread show it. */
	public void run()
	{
		game.adCheckCount++;
		game.runOnUiTask();
	}
}
