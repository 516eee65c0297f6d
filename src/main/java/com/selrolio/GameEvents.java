package com.selrolio;

/**
 * Frame time and scene changes. delta is the length of the last frame in ms and time the clock at
 * its start. A posted event switches the scene at the next frame; nextScene is the state the new
 * scene starts in (0 for its own start), which the scene reads once.
 */
public class GameEvents
{
	public enum Event
	{
		EVT_LOGO, EVT_GAME1, EVT_GAME2, EVT_GAME3, EVT_SELECTGAME
	}

	public static int delta;
	public static long time;

	public int nextScene;
	Event pending;

	public void post(Event event)
	{
		pending = event;
	}
}
