/*
 * Builds the rank view for a GameScene from the selrolio_rankview layout, stores it in the scene
 * and links it to the scene's game. It then starts the view with the scene's elapsed time as an
 * int, 1 and the scene's listener, and adds it to the activity's overlay; adding views requires
 * running on the UI thread.
 */
package com.selrolio;

import android.view.View;

class RankViewAttachRunnable implements Runnable
{
	final GameScene scene;

	RankViewAttachRunnable(GameScene scene)
	{
		this.scene = scene;
	}

	public void run()
	{
		View view = this.scene.game.activity.inflater.inflate(R.layout.selrolio_rankview, null);
		this.scene.rankView = ((GRankView)view.findViewById(R.id.appd_root));
		this.scene.rankView.game = this.scene.game;
		this.scene.rankView.initViews();
		this.scene.rankView.startGame((int)this.scene.elapsedTime, 1, this.scene.listener);
		this.scene.game.activity.overlayLayout.addView(this.scene.rankView);
	}
}
