/*
 * Consumes the server replies in the game's network request list whenever a non-zero state
 * arrives, dispatching on each request's command. RRG reloads the rank client's records only while
 * the scene is in LOGO_RANKNET and is dropped otherwise. NOT and ERR show their text, XUX stores a
 * URL and shows text, and ADG opens a URL with an ad id. Handled requests are removed from the
 * list; requests with other commands remain in it.
 */
package com.selrolio;

import lib.game.engine.GameCallback;
import lib.game.engine.ServerRequest;

class ServerMessageHandler extends GameCallback {
    final LogoScene scene;

    ServerMessageHandler(LogoScene scene) {
        this.scene = scene;
    }

    @Override
    public void onEvent(int state) {
        if (state == 0) {
            return;
        }

        // Cleared before the scan; only an ERR reply sets it back, together with a 1000 wait.
        scene.stateChanged = false;
        int i = 0;
        // Each handling branch removes entry i and steps i back, so the i++ at the end revisits
        // the same index, which now holds the next request; null entries are skipped and kept.
        while (i < scene.game.network.requests.size()) {
            ServerRequest req = scene.game.network.requests.get(i);
            if (req != null) {
                if (req.getCommand().equals("RRG")) {
                    if (scene.state != LogoScene.LogoState.LOGO_RANKNET) {
                        // Dropped without processing; the next request now sits at the same index.
                        scene.game.network.requests.remove(i);
                        continue;
                    } else {
                        scene.game.network.requests.remove(i);
                        i--;
                        int count = req.getInt("MAX");
                        scene.game.rankClient.clear();
                        // After the old records are cleared, MAX records are added, e.g. MAX 3
                        // adds three.
                        for (int j = 0; j < count; j++) {
                            scene.game.rankClient.addRecord(true, req.getInt("SC"), 1.0f, req.getString("NM"), req.getString("NT"));
                        }
                        scene.first = false;
                    }
                } else if (req.getCommand().equals("NOT")) {
                    scene.game.network.requests.remove(i);
                    i--;
                    scene.game.showMessage(2, "INFO", req.getString("TXT"));
                } else if (req.getCommand().equals("XUX")) {
                    scene.game.url = req.getString("URL");
                    scene.game.showMessage(9, "INFO", req.getString("TXT"));
                    scene.game.network.requests.remove(i);
                    i--;
                } else if (req.getCommand().equals("ADG")) {
                    scene.game.network.requests.remove(i);
                    i--;
                    scene.game.show(req.getString("URL"), req.getString("AID"));
                    String text = req.getString("TXT");
                    if (text != null) {
                        scene.game.showMessage(2, "INFO", text);
                    }

                    String adId = req.getString("AID");
                    if (adId != null) {
                        // A non-null ad id sends the scene back to LOGO_INIT.
                        scene.state = LogoScene.LogoState.LOGO_INIT;
                    }
                } else if (req.getCommand().equals("ERR")) {
                    scene.game.network.requests.remove(i);
                    i--;
                    scene.game.showMessage(10, "INFO", req.getString("TXT"));
                    scene.stateChanged = true;
                    scene.waitTime = 1000;
                }

                // Runs after every non-null entry, whatever its command.
                scene.game.network.process();
            }
            i++;
        }
    }
}
