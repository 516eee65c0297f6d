/*
 * Builds the rank view for a SelroLioGame from the selrolio_rankview layout, stores it in that
 * game and links it to its inner game. It then starts the view with elapsedMs as an int, 2 and the
 * game's callback, and adds it to the activity's overlay; adding views requires running on the UI
 * thread.
 */
package com.selrolio;

import android.view.View;

class SecondRankViewAttachRunnable implements Runnable
{
	final SelroLioGame speedGame;

	SecondRankViewAttachRunnable(SelroLioGame speedGame)
	{
		this.speedGame = speedGame;
	}
	public void run()
	{
		View view = this.speedGame.game.activity.inflater.inflate(R.layout.selrolio_rankview, null);
		this.speedGame.rankView = ((GRankView)view.findViewById(R.id.appd_root));
		this.speedGame.rankView.game = this.speedGame.game;
		this.speedGame.rankView.initViews();
		this.speedGame.rankView.startGame((int)this.speedGame.elapsedMs, 2, this.speedGame.callback);
		this.speedGame.game.activity.overlayLayout.addView(this.speedGame.rankView);
	}
}
