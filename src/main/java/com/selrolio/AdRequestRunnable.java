package com.selrolio;

import com.google.android.gms.ads.AdRequest;

class AdRequestRunnable implements Runnable
{
	final AdRetryRunnable owner;

	AdRequestRunnable(AdRetryRunnable owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		// Posted to the UI thread by AdRetryRunnable; loads a fresh default request.
		AdRequest adRequest = new AdRequest.Builder().build();
		owner.host.mainGame.adView.loadAd(adRequest);
	}
}
