package lib.game.engine;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message to or from the ranking server: a command and key/values. A key may hold several
 * values; each read of it gives the next one. On the wire it is one line:
 * COMMAND KEY=value KEY=value, each part URL-encoded.
 */
public class ServerRequest
{
	String command = "";
	LinkedHashMap<String, ArrayList<String>> values = new LinkedHashMap<String, ArrayList<String>>();
	LinkedHashMap<String, Integer> reads = new LinkedHashMap<String, Integer>();

	public void setCommand(String command)
	{
		this.command = command;
	}

	public String getCommand()
	{
		return command;
	}

	public void put(String key, String value)
	{
		ArrayList<String> list = values.get(key);
		if (list == null)
		{
			list = new ArrayList<String>();
			values.put(key, list);
		}
		list.add(value);
	}

	public void put(String key, int value)
	{
		put(key, "" + value);
	}

	/** The next unread value of key, or null when there is none left. */
	public String getString(String key)
	{
		ArrayList<String> list = values.get(key);
		int i = reads.containsKey(key) ? reads.get(key) : 0;
		if (list == null || i >= list.size())
			return null;
		reads.put(key, i + 1);
		return list.get(i);
	}

	/** The next value of key as a number, 0 when missing or not a number. */
	public int getInt(String key)
	{
		try
		{
			return Integer.parseInt(getString(key));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public void clear()
	{
		values.clear();
		reads.clear();
	}

	public void finish()
	{
		clear();
		command = "";
	}

	public String encode()
	{
		StringBuilder sb = new StringBuilder(escape(command));
		for (Map.Entry<String, ArrayList<String>> e : values.entrySet())
		{
			for (String v : e.getValue())
				sb.append(' ').append(escape(e.getKey())).append('=').append(escape(v));
		}
		return sb.toString();
	}

	public static ServerRequest decode(String line)
	{
		ServerRequest req = new ServerRequest();
		String[] parts = line.trim().split(" ");
		req.command = unescape(parts[0]);
		for (int i = 1; i < parts.length; i++)
		{
			int eq = parts[i].indexOf('=');
			if (eq > 0)
				req.put(unescape(parts[i].substring(0, eq)), unescape(parts[i].substring(eq + 1)));
		}
		return req;
	}

	static String escape(String s)
	{
		try
		{
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static String unescape(String s)
	{
		try
		{
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
