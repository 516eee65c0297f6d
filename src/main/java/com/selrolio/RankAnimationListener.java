/*
 * Releases the rank view when its animation ends; the start and repeat callbacks do nothing, so
 * release happens only at the end.
 */
package com.selrolio;

import android.view.animation.Animation;

class RankAnimationListener implements Animation.AnimationListener {
    final GRankView view;

    RankAnimationListener(GRankView view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animation anim) {
        view.release();
    }

    @Override
    public void onAnimationRepeat(Animation anim) {
    }

    @Override
    public void onAnimationStart(Animation anim) {
    }
}
