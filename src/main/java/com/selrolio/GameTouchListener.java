package com.selrolio;

import lib.game.engine.GameCallback;

class GameTouchListener extends GameCallback
{
	final GameScreen scene;

	GameTouchListener(GameScreen scene)
	{
		this.scene = scene;
	}

	/**
	 * Only 0 (the rank panel closed to play again) clears the panel and restarts the board.
	 */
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
