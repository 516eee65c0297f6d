/*
 * Removes the SelroLioGame's rank view from the activity's overlay and then releases it; the
 * game's rankView field is left set.
 */
package com.selrolio;

class SecondRankViewDetachRunnable implements Runnable
{
	final SelroLioGame speedGame;

	SecondRankViewDetachRunnable(SelroLioGame speedGame)
	{
		this.speedGame = speedGame;
	}
	public void run()
	{
		this.speedGame.game.activity.overlayLayout.removeView(this.speedGame.rankView);
		this.speedGame.rankView.release();
	}
}
