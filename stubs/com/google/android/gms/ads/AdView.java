// Stand-in for the banner view of the Google Mobile Ads library, which no registry here serves.
// It shows a plain grey bar and keeps the last request; no ad is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AdView extends TextView
{
	public AdRequest lastRequest;
	public AdListener listener;
	public String adUnitId;
	public AdSize adSize;

	public AdView(Context context)
	{
		super(context);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
		setText("AD");
	}

	public void setAdSize(AdSize size)
	{
		adSize = size;
		setMinHeight(Math.round(size.height * getResources().getDisplayMetrics().density));
	}

	public void setAdUnitId(String id)
	{
		adUnitId = id;
	}

	public void setAdListener(AdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd(AdRequest request)
	{
		lastRequest = request;
	}

	/** Destroys the banner. */
	public void destroy()
	{
		lastRequest = null;
		listener = null;
	}
}
