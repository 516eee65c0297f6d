/*
 * Editor-action listener that keeps a logo scene but handles no action; returning false reports
 * every action as not consumed.
 */
package com.selrolio;

import android.view.KeyEvent;
import android.widget.TextView;

class EmptyEditorActionListener implements TextView.OnEditorActionListener {
    final LogoScene scene;

    EmptyEditorActionListener(LogoScene scene) {
        this.scene = scene;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }
}
