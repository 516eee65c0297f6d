/*
 * Absolute value of a float; -0f and NaN come back unchanged.
 */
package lib.game.engine;

public class MathUtil
{
	public static float abs(float v)
	{
		return v < 0 ? -v : v;
	}
}
