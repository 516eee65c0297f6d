/*
 * Reacts to numbered events for a rank view. Event 1 hands the first queued server request to the
 * view. Events 3 and 4 save and submit the typed player name: an empty name becomes "NoName", the
 * name is copied to the rank client and the record, the keyboard is hidden, the elapsed time is
 * submitted under the view's tournament id and a select sound plays. Event 3 then returns to the
 * logo scene, while event 4 first signals the view's callback with 0 and then only releases the
 * view. Event 0 and any other value do nothing beyond logging.
 */
package com.selrolio;

import android.util.Log;

import lib.game.engine.GameCallback;
import lib.game.engine.ServerRequest;

class GameEventHandler extends GameCallback {
    final GRankView rankView;

    GameEventHandler(GRankView rankView) {
        this.rankView = rankView;
    }

    @Override
    public void onEvent(int event) {
        Log.d("event ==== ", "__" + event);
        switch (event) {
            case 0:
                return;
            case 1:
                // Only index 0 is read; get leaves the request in the list.
                ServerRequest resp = rankView.game.network.requests.get(0);
                rankView.handleResponse(resp);
                break;
            case 3:
                if (rankView.nameInput.getText().toString().equals("")) {
                    rankView.nameInput.setText("NoName");
                }

                rankView.game.rankClient.playerName = rankView.nameInput.getText().toString();
                rankView.game.record.name = rankView.nameInput.getText().toString();
                rankView.game.activity.setKeyboardShown(false, rankView.nameInput);
                rankView.game.rankClient.submit(rankView.tournamentId, rankView.game.record.getElapsed(), rankView.game.record.name);
                rankView.game.sound.play(R.raw.common_select);
                // The release and the scene change run on the UI thread through the activity.
                rankView.game.activity.runOnUiThread(new ReturnToLogoTask(this));
                break;
            case 4:
                if (rankView.nameInput.getText().toString().equals("")) {
                    rankView.nameInput.setText("NoName");
                }

                rankView.game.rankClient.playerName = rankView.nameInput.getText().toString();
                rankView.game.record.name = rankView.nameInput.getText().toString();
                rankView.game.activity.setKeyboardShown(false, rankView.nameInput);
                rankView.game.rankClient.submit(rankView.tournamentId, rankView.game.record.getElapsed(), rankView.game.record.name);
                rankView.game.sound.play(R.raw.common_select);
                rankView.callback.onEvent(0);
                rankView.game.activity.runOnUiThread(new ResetTask(this));
                break;
        }
    }
}
