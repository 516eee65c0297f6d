package lib.game.engine;

/**
 * Linear interpolation over time: t of d milliseconds, clamped to the end value.
 */
public class Tween
{
	int fromY;
	int toY;
	int duration = 1;

	public float ease(int t, int d, float max)
	{
		if (t >= d)
			return max;
		return t <= 0 ? 0 : max * t / d;
	}

	public int easeInt(int t, int d, int max)
	{
		return (int) ease(t, d, max);
	}

	public float easeRange(int t, int d, float from, float to)
	{
		return from + ease(t, d, to - from);
	}

	public int fade(int t, int d, int max)
	{
		return easeInt(t, d, max);
	}

	/** Sets up a movement that value() then follows; only y is read back. */
	public void slide(int x0, int y0, int x1, int y1, int d)
	{
		fromY = y0;
		toY = y1;
		duration = d;
	}

	public float value(int t)
	{
		return easeRange(t, duration, fromY, toY);
	}
}
