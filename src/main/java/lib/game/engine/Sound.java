package lib.game.engine;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Sound effects from raw resources. Nothing plays while enabled is false.
 */
public class Sound
{
	public boolean enabled = true;
	public SoundPool pool;
	Context context;
	HashMap<Integer, Integer> loaded = new HashMap<Integer, Integer>();

	public Sound(Context context)
	{
		this.context = context;
	}

	public void play(int resId)
	{
		if (!enabled)
			return;
		if (pool == null)
		{
			AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build();
			pool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attrs).build();
			loaded.clear();
		}
		Integer id = loaded.get(resId);
		if (id == null)
		{
			id = pool.load(context, resId, 1);
			loaded.put(resId, id);
		}
		pool.play(id, 1f, 1f, 1, 0, 1f);
	}

	public void pause()
	{
		if (pool != null)
			pool.autoPause();
	}

	public void resume()
	{
		if (pool != null && enabled)
			pool.autoResume();
	}

	/** The game has no music track; this resumes the effects when sound is on. */
	public void playMusic()
	{
		resume();
	}

	/** Silences what is playing. */
	public void stop()
	{
		pause();
	}

	public void enable(boolean on)
	{
		enabled = on;
		resume();
	}

	public void release()
	{
		if (pool != null)
			pool.release();
		pool = null;
	}
}
