package com.selrolio;

class AdDelayRunnable implements Runnable
{
	final MainGame.AdListener host;

	AdDelayRunnable(MainGame.AdListener host)
	{
		this.host = host;
	}

	@Override
	public void run()
	{
		// Ten-second delay; an interrupt only cuts it short, the ad still loads.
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
