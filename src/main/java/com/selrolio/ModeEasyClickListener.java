/*
 * Easy-mode dialog choice: flags input button 5 as pressed with value 1000 for the game view, then
 * dismisses the dialog.
 */
package com.selrolio;

import android.content.DialogInterface;

class ModeEasyClickListener implements DialogInterface.OnClickListener
{
	final MainGame game;

	ModeEasyClickListener(MainGame game)
	{
		super();
		this.game = game;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		game.gameView.input.buttons[5].pressed = true;
		game.gameView.input.buttons[5].value = 1000;
		dialog.dismiss();
	}

}
