/*
 * Slides the view down out of its place by one full view-height over mDuration.
 */
package com.ralletix.qikuwatch.effect;

import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;

public class BottomOut extends BaseEffects {

    @Override
    protected void setupAnimation(View view) {
        getAnimatorSet().playTogether(
                ObjectAnimator.ofFloat(view, "translationY", 0, view.getHeight()).setDuration(mDuration)
        );
    }
}
