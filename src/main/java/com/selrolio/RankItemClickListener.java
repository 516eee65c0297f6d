/*
 * Item-click listener for a rank view's list that only prints the clicked position and row id to
 * standard output.
 */
package com.selrolio;

import android.view.View;
import android.widget.AdapterView;

class RankItemClickListener implements AdapterView.OnItemClickListener {
    final GRankView view;

    RankItemClickListener(GRankView view) {
        this.view = view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View sender, int position, long l) {
        System.out.println("click selectId=" + position + " " + l);
    }
}
