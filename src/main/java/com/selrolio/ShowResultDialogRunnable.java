package com.selrolio;

import android.view.View;

class ShowResultDialogRunnable implements Runnable
{
	final GameScreen scene;

	ShowResultDialogRunnable(GameScreen scene)
	{
		this.scene = scene;
	}

	/**
	 * Touches views, so it must run on the UI thread. Elapsed time is cut to int and passed with
	 * mode 0 (ARCADE).
	 */
	public void run()
	{
		View view = this.scene.game.activity.inflater.inflate(R.layout.selrolio_rankview, null);
		this.scene.rankView = ((GRankView)view.findViewById(R.id.appd_root));
		this.scene.rankView.game = this.scene.game;
		this.scene.rankView.initViews();
		this.scene.rankView.startGame((int)this.scene.elapsedTime, 0, this.scene.touchListener);
		this.scene.game.activity.overlayLayout.addView(this.scene.rankView);
	}
}
