/*
 * Runnable that has the scene's activity open its dialog number 0.
 */
package com.selrolio;

class ResultRunnable implements Runnable
{
	final GameScreen scene;

	ResultRunnable(GameScreen scene)
	{
		this.scene = scene;
	}

	public void run() 
	{
		this.scene.game.activity.showDialog(0);
	}
}
