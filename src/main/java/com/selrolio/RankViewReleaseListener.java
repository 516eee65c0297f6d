package com.selrolio;

import gamelib.core.app.GameCallback;

class RankViewReleaseListener extends GameCallback
{
	final GameScene scene;

	RankViewReleaseListener(GameScene scene)
	{
		this.scene = scene;
	}

	/**
	 * Only 0 clears the rank view and resets the board. Other values are ignored.
	 */
	@Override
	public void onResult(int value)
	{
		if (value == 0)
		{
			this.scene.rankView = null;
			this.scene.board.reset();
		}
	}
}
