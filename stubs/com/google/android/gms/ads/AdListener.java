// Stand-in for the Google Mobile Ads library's listener: the banner's events, all empty here.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdClosed()
	{
	}

	public void onAdFailedToLoad(int errorCode)
	{
	}

	public void onAdLeftApplication()
	{
	}

	public void onAdLoaded()
	{
	}

	public void onAdOpened()
	{
	}
}
