/*
 * Dialog click handler; the game view's url is read at click time, so the latest value set there
 * is the one opened.
 */
package com.selrolio;

import android.content.DialogInterface;

class UpdateClickListener implements DialogInterface.OnClickListener
{
	final MainGame game;

	UpdateClickListener(MainGame game)
	{
		super();
		this.game = game;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Opens gameView.url externally, then closes the dialog.
		game.openUrlExternally(game.gameView.url);
		dialog.dismiss();
	}

}
