package com.selrolio;

import android.content.DialogInterface;

class RestartClickListener implements DialogInterface.OnClickListener
{
	final MainGame game;

	RestartClickListener(MainGame game)
	{
		super();
		this.game = game;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Despite the class name, this opens gameView.url externally, then closes the dialog.
		game.openUrlExternally(game.gameView.url);
		dialog.dismiss();
	}

}
