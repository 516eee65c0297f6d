package com.selrolio;

import com.google.android.gms.ads.AdRequest;

class AdRequestRunnable implements Runnable
{
	final AdDelayRunnable owner;

	AdRequestRunnable(AdDelayRunnable owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		// Posted to the UI thread by AdDelayRunnable; loads a fresh default request.
		AdRequest adRequest = new AdRequest.Builder().build();
		owner.host.mainGame.adView.loadAd(adRequest);
	}
}
