// Stand-in for the Google Mobile Ads library's listener: the banner's events, all empty here.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdFailedToLoad(int errorCode)
	{
	}
}
