/*
 * Removes the scene's rank view from the activity's overlay and then releases it; the scene's
 * field stays set.
 */
package com.selrolio;

class RankViewDetachRunnable implements Runnable
{
	final GameScene scene;

	RankViewDetachRunnable(GameScene scene)
	{
		this.scene = scene;
	}

	public void run() {
		this.scene.game.activity.overlayLayout.removeView(this.scene.rankView);
		this.scene.rankView.release();
	}
}
