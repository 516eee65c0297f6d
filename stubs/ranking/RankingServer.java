// A stand-in for the outside ranking server: users and scores in memory, the game's line format.
package ranking;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import lib.game.engine.ServerRequest;

/**
 * Usage: RankingServer PORT [--notice NOT|XUX|ADG|ERR]... (port 0 takes a free one).
 * CID gives a new user id or keeps the one sent; RRS keeps a score of mode TID (higher is better)
 * and answers its rank NRK; RRG answers the best MAX rows of mode TID (SC, NM, NT each row). Each
 * notice named is sent after every reply. Requests are answered under the server's lock;
 * received lists the commands in order.
 */
public class RankingServer
{
	public final List<String> notices = new ArrayList<String>();
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	final HashMap<Integer, List<String[]>> scores = new HashMap<Integer, List<String[]>>();
	final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
	ServerSocket server;
	int nextUser = 1;

	public static void main(String[] args) throws IOException
	{
		RankingServer rs = new RankingServer();
		for (int i = 1; i + 1 < args.length; i += 2)
			if (args[i].equals("--notice"))
				rs.notices.add(args[i + 1]);
		System.out.println("ranking stand-in on port " + rs.start(Integer.parseInt(args[0])));
	}

	/** Listens on port (0 for a free one) and returns the port taken. */
	public int start(int port) throws IOException
	{
		server = new ServerSocket(port);
		new Thread(() -> {
			try
			{
				while (true)
				{
					Socket s = server.accept();
					clients.add(s);
					new Thread(() -> serve(s), "ranking-client").start();
				}
			}
			catch (IOException e)
			{
			}
		}, "ranking").start();
		return server.getLocalPort();
	}

	/** Stops listening and drops every client. */
	public void stop() throws IOException
	{
		server.close();
		synchronized (clients)
		{
			for (Socket s : clients)
				s.close();
		}
	}

	void serve(Socket s)
	{
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")))
		{
			Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
			String line;
			while ((line = in.readLine()) != null)
			{
				if (line.trim().isEmpty())
					continue;
				synchronized (this)
				{
					ServerRequest req = ServerRequest.decode(line);
					received.add(req.getCommand());
					ServerRequest reply = answer(req);
					if (reply == null)
						continue;
					out.write(reply.encode() + "\n");
					for (String n : notices)
						out.write(notice(n).encode() + "\n");
					out.flush();
				}
			}
		}
		catch (IOException e)
		{
		}
	}

	ServerRequest answer(ServerRequest req)
	{
		ServerRequest reply = new ServerRequest();
		reply.setCommand(req.getCommand());
		if (req.getCommand().equals("CID"))
		{
			String uid = req.getString("UID");
			reply.put("UID", uid != null ? Integer.parseInt(uid) : nextUser++);
		}
		else if (req.getCommand().equals("RRS"))
			reply.put("NRK", store(req.getInt("TID"), req.getInt("SCORE"), req.getString("NAME"), req.getString("NATION")));
		else if (req.getCommand().equals("RRG"))
		{
			List<String[]> rows = scores.computeIfAbsent(req.getInt("TID"), t -> new ArrayList<String[]>());
			int n = Math.min(req.getInt("MAX"), rows.size());
			reply.put("MAX", n);
			for (String[] row : rows.subList(0, n))
			{
				reply.put("SC", row[0]);
				reply.put("NM", row[1]);
				reply.put("NT", row[2]);
			}
		}
		else
			return null;
		return reply;
	}

	/** Keeps a score of mode tid, best first, and returns its rank there. */
	public synchronized int store(int tid, int score, String name, String nation)
	{
		List<String[]> rows = scores.computeIfAbsent(tid, t -> new ArrayList<String[]>());
		int rank = 0;
		while (rank < rows.size() && Integer.parseInt(rows.get(rank)[0]) >= score)
			rank++;
		rows.add(rank, new String[] { "" + score, name, nation });
		return rank + 1;
	}

	static ServerRequest notice(String command)
	{
		ServerRequest n = new ServerRequest();
		n.setCommand(command);
		if (!command.equals("NOT") && !command.equals("ERR"))
			n.put("URL", "http://server.example/" + command.toLowerCase());
		if (command.equals("ADG"))
			n.put("AID", "ad-1");
		n.put("TXT", command + " from the ranking server");
		return n;
	}
}
