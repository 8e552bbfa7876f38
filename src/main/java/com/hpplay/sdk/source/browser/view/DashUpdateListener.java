/*
 * Advances the dash on each animator frame: adds a fixed starting offset to the animated distance,
 * wraps it modulo the track length, and requests a redraw.
 */
package com.hpplay.sdk.source.browser.view;

import android.animation.ValueAnimator;

class DashUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    final LoadingView view;
    final float offset;


    public DashUpdateListener(LoadingView view, float offset) {
        this.view = view;
        this.offset = offset;
    }


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        view.setDashOffset((offset + (Float) animation.getAnimatedValue()) % view.getTrackLength());
        view.invalidate();
    }
}
