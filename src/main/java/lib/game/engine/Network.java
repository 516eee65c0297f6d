package lib.game.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * TCP client of the ranking server. Replies are queued in requests and the listener of the last
 * send is called with 1. The system property "selrolio.server" (host:port) replaces the address
 * the game names, so a run can point it at this machine.
 */
public class Network
{
	public List<ServerRequest> requests = new CopyOnWriteArrayList<ServerRequest>();
	public boolean connected;
	public boolean connectionOk;
	public byte[] buffer = new byte[4096];

	String host;
	int port;
	Socket socket;
	Writer out;
	GameCallback listener;

	public void connect(String host, int port)
	{
		String setting = System.getProperty("selrolio.server");
		if (setting != null)
		{
			int colon = setting.lastIndexOf(':');
			host = setting.substring(0, colon);
			port = Integer.parseInt(setting.substring(colon + 1));
		}
		this.host = host;
		this.port = port;
	}

	/** Opens the connection and starts reading replies. */
	public void start(byte[] buffer)
	{
		this.buffer = buffer;
		open();
	}

	/** True when connected, or when a new connection could be made. */
	public synchronized boolean open()
	{
		if (connected)
			return true;
		if (host == null)
			return false;
		try
		{
			final Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), 2000);
			socket = s;
			out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
			connected = connectionOk = true;
			Thread reader = new Thread(new Runnable()
			{
				public void run()
				{
					read(s);
				}
			}, "network");
			reader.setDaemon(true);
			reader.start();
		}
		catch (IOException | IllegalArgumentException e)
		{
			connected = connectionOk = false;
		}
		return connected;
	}

	void read(Socket s)
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null)
			{
				if (line.trim().isEmpty())
					continue;
				requests.add(ServerRequest.decode(line));
				GameCallback l = listener;
				if (l != null)
					l.onEvent(1);
			}
		}
		catch (IOException e)
		{
		}
		if (s == socket)
			connected = connectionOk = false;
	}

	public boolean isConnected()
	{
		return connected;
	}

	/** Sends req; replies go to listener. Nothing is sent without a connection. */
	public synchronized void send(ServerRequest req, GameCallback listener)
	{
		this.listener = listener;
		if (!connected)
			return;
		try
		{
			out.write(req.encode() + "\n");
			out.flush();
		}
		catch (IOException e)
		{
			close();
		}
	}

	/** Drops the connection state when the socket was closed by the other side. */
	public void process()
	{
		if (socket != null && socket.isClosed())
			connected = connectionOk = false;
	}

	public synchronized void close()
	{
		connected = false;
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
			socket = null;
		}
	}
}
