package com.selrolio;

import android.content.DialogInterface;

class PauseCancelClickListener implements DialogInterface.OnClickListener
{
	final MainGame game;

	PauseCancelClickListener(MainGame game)
	{
		this.game = game;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Pause no: the game goes on. The scene reads 1001 from slot 5.
		game.gameView.input.buttons[5].value = 1001;
		game.gameView.input.buttons[5].pressed = true;
		dialog.dismiss();
	}
}
