/*
 * Dialog button handler whose click only dismisses the dialog and leaves the game state untouched.
 */
package com.selrolio;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener
{
	final MainGame game;

	CancelClickListener(MainGame game)
	{
		super();
		this.game = game;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

}
