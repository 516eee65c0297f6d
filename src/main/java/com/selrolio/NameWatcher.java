package com.selrolio;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the rank panel's count of typed letters up to date.
 */
class NameWatcher implements TextWatcher
{
	final GRankView view;

	NameWatcher(GRankView view)
	{
		this.view = view;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		view.nameLength = s.length();
	}
}
