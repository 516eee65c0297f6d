/*
 * Stores Settings under the keys volume, quality, bestScore and one text per local ranking, named
 * rank followed by its index.
 */
package com.selrolio;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saves and loads the settings in SharedPreferences; writes made between open() and close() are
 * stored at close().
 */
public class Storage
{
	final SharedPreferences prefs;
	SharedPreferences.Editor editor;

	public Storage(Context context)
	{
		prefs = context.getSharedPreferences("selrolio", Context.MODE_PRIVATE);
	}

	public void open()
	{
		editor = prefs.edit();
	}

	/**
	 * Needs open() first, since editor is null until then.
	 */
	public void save(Settings s)
	{
		editor.putFloat("volume", s.volume);
		editor.putInt("quality", s.quality);
		editor.putInt("bestScore", s.bestScore);
		for (int t = 0; t < s.localRanks.length; t++)
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < s.localRanks[t].size(); i++)
			{
				RankTable.Entry e = s.localRanks[t].get(i);
				// Empty slots are skipped; an entry A, 998000, KR is written as A, tab, 998000,
				// tab, KR and a newline.
				if (e.nation != null)
					sb.append(e.name).append('\t').append(e.time).append('\t').append(e.nation).append('\n');
			}
			editor.putString("rank" + t, sb.toString());
		}
	}

	/**
	 * Reads prefs directly, so it needs no open().
	 */
	public void load(Settings s)
	{
		s.volume = prefs.getFloat("volume", 1);
		s.quality = prefs.getInt("quality", 0);
		s.bestScore = prefs.getInt("bestScore", 0);
		for (int t = 0; t < s.localRanks.length; t++)
		{
			s.localRanks[t].clear();
			// A missing key gives one empty line with one field, which is skipped; re-adding
			// through add() keeps each table ordered.
			for (String line : prefs.getString("rank" + t, "").split("\n"))
			{
				String[] f = line.split("\t");
				if (f.length == 3)
					s.localRanks[t].add(f[0], Integer.parseInt(f[1]), f[2]);
			}
		}
	}

	public void close()
	{
		// commit() writes synchronously; with editor cleared, save() needs a new open().
		editor.commit();
		editor = null;
	}
}
