/*
 * Routes the rank view's button clicks once a positive rank is set; every handled button first
 * checks the name field against the view's pattern and shows the input hint on a mismatch.
 */
package com.selrolio;

import android.view.View;

import lib.game.engine.GameCallback;

class RankButtonListener implements View.OnClickListener {
    final GRankView view;

    RankButtonListener(GRankView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        // A rank below 1 makes every button a no-op.
        if (view.game.record.rank < 1) {
            return;
        }
        int id = v.getId();
        GameCallback listener;
        switch (id) {
            // appd_reset sends code 4 and appd_bt1 sends code 3 to responseListener.
            case R.id.appd_reset:
                if (view.pattern.matcher(view.nameInput.getText().toString()).matches()) {
                    listener = view.responseListener;
                    id = 4;
                } else {
                    view.game.showMessage(2, "INFO", view.game.context.getString(R.string.selrolio_info_input));
                    return;
                }
                break;
            case R.id.appd_bt1:
                if (view.pattern.matcher(view.nameInput.getText().toString()).matches()) {
                    listener = view.responseListener;
                    id = 3;
                } else {
                    view.game.showMessage(2, "INFO", view.game.context.getString(R.string.selrolio_info_input));
                    return;
                }
                break;
            case R.id.appd_bt2:
                if (view.pattern.matcher(view.nameInput.getText().toString()).matches()) {
                    // Returns before rank is reset, so the buttons stay active after registering.
                    view.register();
                    return;
                }
                view.game.showMessage(2, "INFO", view.game.context.getString(R.string.selrolio_info_input));
                return;
            default:
                return;
        }

        listener.onEvent(id);
        // Zeroing rank after sending an event makes later clicks return early until rank is set to
        // 1 or more again.
        view.game.record.rank = 0;
    }
}
