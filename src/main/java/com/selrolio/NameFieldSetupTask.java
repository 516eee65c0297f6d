/*
 * Builds the logo scene's nickname field: a single-line EditText prefilled with the rank client's
 * player name, wired to the given editor listener, sized by layout params and limited by a length
 * filter.
 */
package com.selrolio;

import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

class NameFieldSetupTask implements Runnable {
    final LogoScene screen;
    final TextView.OnEditorActionListener editorActionListener;

    NameFieldSetupTask(LogoScene screen, TextView.OnEditorActionListener editorActionListener) {
        this.screen = screen;
        this.editorActionListener = editorActionListener;
    }

    @Override
    public void run() {
        screen.nickInput = new EditText(screen.game.context);
        screen.nickInput.setOnEditorActionListener(editorActionListener);
        screen.nickInput.setText(screen.game.rankClient.playerName);
        screen.nickInput.setTextSize(8.0f);

        // Full width, height of its content and weight 0, so a LinearLayout gives it no share of
        // the spare space.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
        screen.nickInput.setLayoutParams(params);
        screen.nickInput.setSingleLine();

        InputFilter[] filters = new InputFilter[1];
        // Input is capped at 12 characters; longer typing or pasting is truncated by the filter.
        filters[0] = new InputFilter.LengthFilter(12);
        screen.nickInput.setFilters(filters);
    }
}
