/*
 * Runnable that releases the handler's rank view with no scene change.
 */
package com.selrolio;

class ResetTask implements Runnable {
    final GameEventHandler host;

    ResetTask(GameEventHandler host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.rankView.release();
    }
}
