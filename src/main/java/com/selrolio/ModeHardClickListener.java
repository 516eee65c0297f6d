/*
 * Hard-mode dialog choice: flags input button 5 as pressed with value 11002 for the game view,
 * then dismisses the dialog.
 */
package com.selrolio;

import android.content.DialogInterface;

class ModeHardClickListener implements DialogInterface.OnClickListener
{
	final MainGame game;

	ModeHardClickListener(MainGame game)
	{
		super();
		this.game = game;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		game.gameView.input.buttons[5].pressed = true;
		game.gameView.input.buttons[5].value = 11002;
		dialog.dismiss();
	}

}
