package com.selrolio;

class ReturnToLogoTask implements Runnable {
    final GameEventHandler host;

    ReturnToLogoTask(GameEventHandler host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.rankView.release();
        EventDispatcher events = GameActivity.events;
        // Set before firing so the next menu init reads it once. As a MenuState ordinal, 4 is
        // S_MAINMENU.
        events.pendingScene = 4;
        events.fire(EventDispatcher.EventType.EVT_LOGO);
    }
}
