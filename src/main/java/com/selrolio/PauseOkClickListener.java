package com.selrolio;

import android.content.DialogInterface;

class PauseOkClickListener implements DialogInterface.OnClickListener
{
	final MainGame game;

	PauseOkClickListener(MainGame game)
	{
		this.game = game;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Pause yes: back to the menu. The scene reads 1000 from slot 5.
		game.gameView.input.buttons[5].value = 1000;
		game.gameView.input.buttons[5].pressed = true;
		dialog.dismiss();
	}
}
