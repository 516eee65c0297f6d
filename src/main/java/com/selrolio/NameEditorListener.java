/*
 * Handles the Done key in the rank view's name field: an empty field becomes "NoName", a name that
 * fails the view's pattern shows the input hint, an over-long name is cut and reported, and
 * otherwise the text becomes the record's name.
 */
package com.selrolio;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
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
        // Other actions are ignored.
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }

        // Emptiness is checked on the sending view, while the pattern and length checks read
        // nameInput.
        if (!v.getText().toString().equals("")) {
            if (!view.pattern.matcher(view.nameInput.getText().toString()).matches()) {
                GameView game = view.game;
                String msg = game.context.getString(R.string.selrolio_info_input);
                game.showMessage(2, "INFO", msg);
                return false;
            }

            // Above maxNameLength, the field is cut to maxNameLength characters and not stored on
            // this pass; a later Done stores it.
            view.nameLength = view.nameInput.getText().toString().length();
            if (view.nameLength > view.maxNameLength) {
                EditText editText = view.nameInput;
                editText.setText(editText.getText().toString().substring(0, view.maxNameLength));
                view.nameLength = view.maxNameLength;
                view.game.showMessage(2, "INFO", "Your name should be no longer than " + view.maxNameLength + " letters.");
                return false;
            }
        } else {
            view.nameInput.setText("NoName");
        }

        // Reached only for an empty field now holding "NoName" or a valid name within the limit.
        view.game.record.name = view.nameInput.getText().toString();
        // Every path returns false, leaving the action unconsumed.
        return false;
    }
}
