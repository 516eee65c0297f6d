package com.selrolio;

/**
 * The player as the ranking server knows them; userId is -1 until the server gives one.
 */
public class Player
{
	public int userId = -1;
	public String nickname;
	public int baseTime;
	public int rankKey;
}
