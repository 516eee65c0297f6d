/*
 * Asks the scene's activity to show dialog 0, the pause dialog with yes and no buttons that
 * MainGame.onCreateDialog builds.
 */
package com.selrolio;

class ShowDialogRunnable implements Runnable
{
	final GameScene scene;

	ShowDialogRunnable(GameScene scene)
	{
		this.scene = scene;
	}

	public void run() 
	{
		this.scene.game.activity.showDialog(0);
	}
}
