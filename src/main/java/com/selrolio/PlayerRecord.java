/*
 * Per-player record holding a fresh GameStats, an initially empty name, a rank and an elapsed time
 * that getElapsed truncates, e.g. 12.9 gives 12.
 */
package com.selrolio;

public class PlayerRecord {
    GameStats stats;
    int count = 0;
    int rank;
    String name;
    float elapsed;

    GameView game;

    PlayerRecord(GameView game) {
        this.game = game;
        stats = new GameStats();
        name = "";
    }

    public int getElapsed() {
        return (int) elapsed;
    }
}
