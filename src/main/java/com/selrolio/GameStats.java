/*
 * Plain mutable holder for one game's counters, flags, a ten-entry int table, an untyped event
 * queue and an item list, read and written directly by other classes.
 */
package com.selrolio;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class GameStats {
    int[] speedTable = new int[] { 3, 3, 3, 3, 2, 2, 2, 1, 1, 1 };

    boolean running = false;
    boolean finished = false;
    int combo = 0;
    int hits = 0;
    int misses = 0;
    int level = 0;
    int lastIndex = -1;
    int tick = 0;
    int count = 0;
    int pending = 0;
    int streak = 0;
    int best = 0;
    int index = 0;

    Queue eventQueue = new LinkedList();
    ArrayList<Object> items = new ArrayList<Object>();
}
