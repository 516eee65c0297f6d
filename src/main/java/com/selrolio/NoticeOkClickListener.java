/*
 * Dialog click handler that dismisses the dialog on any button and changes no game state.
 */
package com.selrolio;

import android.content.DialogInterface;

class NoticeOkClickListener implements DialogInterface.OnClickListener
{
	final MainGame game;

	NoticeOkClickListener(MainGame game)
	{
		this.game = game;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
