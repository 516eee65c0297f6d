package com.selrolio;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

class NameEditorListener implements TextView.OnEditorActionListener {
    final GRankView view;

    NameEditorListener(GRankView view) {
        this.view = view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        System.out.println("actionId=" + actionId + " event" + event);
        // 6 is IME_ACTION_DONE; other actions are ignored.
        if (actionId != 6) {
            return false;
        }

        // An empty field becomes "NoName" and is stored as is.
        if (!v.getText().toString().equals("")) {
            if (!view.pattern.matcher(view.nameInput.getText().toString()).matches()) {
                GameView game = view.game;
                String msg = game.context.getString(R.string.selrolio_info_input);
                game.showMessage(2, "INFO", msg);
                return false;
            }

            // retryCount holds the name length. Above maxRetries, the field is cut to maxRetries
            // characters and not stored on this pass; a later Done stores it.
            view.retryCount = view.nameInput.getText().toString().length();
            if (view.retryCount > view.maxRetries) {
                EditText editText = view.nameInput;
                editText.setText(editText.getText().toString().substring(0, view.maxRetries));
                view.retryCount = view.maxRetries;
                view.game.showMessage(2, "INFO", "Your name should be no longer than " + view.maxRetries + " letters.");
                return false;
            }
        } else {
            view.nameInput.setText("NoName");
        }

        view.game.record.name = view.nameInput.getText().toString();
        // Always false, so the IME's default Done handling still runs.
        return false;
    }
}
