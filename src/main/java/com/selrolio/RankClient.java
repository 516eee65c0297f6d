package com.selrolio;

/**
 * Keeps scores in the rankings of the settings: submit() into the local table of a mode, saved at
 * once, addRecord() into the world ranking received from the server.
 */
public class RankClient
{
	final GameView game;
	public String playerName = "";
	Player player;

	RankClient(GameView game)
	{
		this.game = game;
	}

	public void submit(int tid, int score, String name)
	{
		game.settings.localRanks[tid].add(name, score, game.countryCode == null ? "" : game.countryCode);
		game.storage.open();
		game.storage.save(game.settings);
		game.storage.close();
	}

	/** The float is the entry's weight in the reply and is not kept. */
	public void addRecord(boolean net, int score, float weight, String name, String nation)
	{
		(net ? game.settings.netRanks : game.settings.localRanks[0]).add(name, score, nation);
	}

	/** Empties the world ranking before a new one is read. */
	public void clear()
	{
		game.settings.netRanks.clear();
	}

	public void setPlayer(Player player)
	{
		this.player = player;
	}

	/** Takes the player's nickname as the name to rank under. */
	public void start()
	{
		if (player != null && player.nickname != null)
			playerName = player.nickname;
	}
}
