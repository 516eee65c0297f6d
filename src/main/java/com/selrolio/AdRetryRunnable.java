/*
 * Sleeps ten seconds on its own thread, even if interrupted, then posts an AdRequestRunnable to
 * the UI thread to reload the banner.
 */
package com.selrolio;

class AdRetryRunnable implements Runnable
{
	final MainGame.BannerAdListener host;

	AdRetryRunnable(MainGame.BannerAdListener host)
	{
		this.host = host;
	}

	@Override
	public void run()
	{
		try
		{
			Thread.sleep(10000L); // 1000 milliseconds is one second.
		}
		catch (InterruptedException ex)
		{
		}
		host.mainGame.runOnUiThread(new AdRequestRunnable(this));
	}
}
