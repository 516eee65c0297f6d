package com.selrolio;

/**
 * Runs the game view's frames, about 30 a second, until stopped. The int arguments are unused
 * and kept for the activity's calls.
 */
class GameThread extends Thread
{
	final GameView view;
	volatile boolean paused;
	volatile boolean stopped;

	GameThread(GameView view)
	{
		super("game");
		this.view = view;
	}

	@Override
	public void run()
	{
		while (!stopped)
		{
			if (!paused)
				view.frame();
			try
			{
				Thread.sleep(33);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	public void pause(int a, int b, int c, int d)
	{
		paused = true;
		if (view.scene != null)
			view.scene.onPause();
	}

	public void resume(int a, int b, int c, int d)
	{
		if (paused && view.scene != null)
			view.scene.onResume();
		paused = false;
	}

	public void stop(int a, int b, int c, int d)
	{
		stopped = true;
		interrupt();
	}
}
