/*
 * On event value 0, clears the SelroLioGame's rank view reference and restarts its field; every
 * other value is ignored.
 */
package com.selrolio;

import lib.game.engine.GameCallback;

class SecondRankViewReleaseListener extends GameCallback
{
	final SelroLioGame speedGame;

	SecondRankViewReleaseListener(SelroLioGame speedGame)
	{
		this.speedGame = speedGame;
	}

	@Override
	public void onEvent(int value)
	{
		if (value == 0)
		{
			this.speedGame.rankView = null;
			this.speedGame.field.restart();
		}
	}
}
