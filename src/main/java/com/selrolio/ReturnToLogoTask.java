package com.selrolio;

class ReturnToLogoTask implements Runnable {
    final GameEventHandler host;

    ReturnToLogoTask(GameEventHandler host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.rankView.release();
        GameEvents events = GameView.events;
        // Set before posting so the next logo scene reads it once. As a LogoState ordinal, 4 is
        // LOGO_MENU.
        events.nextScene = 4;
        events.post(GameEvents.Event.EVT_LOGO);
    }
}
