/*
 * On event value 0, drops the scene's rank view reference and restarts the scene's board; every
 * other value is ignored.
 */
package com.selrolio;

import lib.game.engine.GameCallback;

class RankViewReleaseListener extends GameCallback
{
	final GameScene scene;

	RankViewReleaseListener(GameScene scene)
	{
		this.scene = scene;
	}

	@Override
	public void onEvent(int value)
	{
		if (value == 0)
		{
			this.scene.rankView = null;
			this.scene.board.restart();
		}
	}
}
