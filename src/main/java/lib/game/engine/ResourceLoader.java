package lib.game.engine;

import android.content.Context;

import java.util.HashMap;

/**
 * Keeps what was loaded from resources (and named images) so each is read once per scene.
 */
public class ResourceLoader
{
	public Context context;
	HashMap<Object, Object> items = new HashMap<Object, Object>();

	public ResourceLoader(Context context)
	{
		this.context = context;
	}

	public Object get(Object key)
	{
		return items.get(key);
	}

	public void put(Object key, Object value)
	{
		items.put(key, value);
	}

	/** Images held here are released. */
	public void clear()
	{
		for (Object o : items.values())
		{
			if (o instanceof BitmapHolder)
				((BitmapHolder) o).release();
		}
		items.clear();
	}
}
