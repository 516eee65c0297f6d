package com.selrolio;

class HideRankViewRunnable implements Runnable
{
	final GameScreen scene;
	final GRankView rankView;

	/** The panel is taken now: the scene clears its field before the UI thread runs this. */
	HideRankViewRunnable(GameScreen scene)
	{
		this.scene = scene;
		this.rankView = scene.rankView;
	}

	/**
	 * Detaches before release.
	 */
	public void run() {
		this.scene.game.activity.overlayLayout.removeView(this.rankView);
		this.rankView.release();
	}
}
