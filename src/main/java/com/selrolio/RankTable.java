package com.selrolio;

/**
 * A ranking, best first. time is 999999 minus the milliseconds played, so higher is better; an
 * entry with a null nation is an empty slot.
 */
public class RankTable
{
	public static class Entry
	{
		public String name;
		public int time;
		public String nation;
	}

	final Entry[] entries;

	public RankTable(int size)
	{
		entries = new Entry[size];
		clear();
	}

	public Entry get(int i)
	{
		return entries[i];
	}

	public int size()
	{
		return entries.length;
	}

	public void clear()
	{
		for (int i = 0; i < entries.length; i++)
			entries[i] = new Entry();
	}

	/** Inserts in order; an entry below the last one is not kept. */
	public void add(String name, int time, String nation)
	{
		int i = 0;
		while (i < entries.length && entries[i].nation != null && entries[i].time >= time)
			i++;
		if (i >= entries.length)
			return;
		System.arraycopy(entries, i, entries, i + 1, entries.length - i - 1);
		Entry e = new Entry();
		e.name = name;
		e.time = time;
		e.nation = nation;
		entries[i] = e;
	}
}
