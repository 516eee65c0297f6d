/*
 * Dialog click handler that dismisses the dialog on any button and changes no game state.
 */
package com.selrolio;

import android.content.DialogInterface;

class ErrorOkClickListener implements DialogInterface.OnClickListener
{
	final MainGame game;

	ErrorOkClickListener(MainGame game)
	{
		this.game = game;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
