package com.selrolio;

/**
 * What the game keeps between runs: sound volume (0 is off), quality (0 high, 1 low), the best
 * score and the local ranking of each mode; netRanks is the last world ranking received.
 */
public class Settings
{
	public float volume = 1;
	public int quality;
	public int bestScore;
	public RankTable[] localRanks = { new RankTable(6), new RankTable(6), new RankTable(6) };
	public RankTable netRanks = new RankTable(10);

	/** Entry i of the world ranking when net is set, else of the local ranking of mode 0. */
	public RankTable.Entry getEntry(boolean net, int i)
	{
		return (net ? netRanks : localRanks[0]).get(i);
	}
}
