/*
 * Fades the view in from fully transparent, through half, to opaque over mDuration.
 */
package com.ralletix.qikuwatch.effect;

import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;

public class Alpha extends BaseEffects {

    @Override
    protected void setupAnimation(View view) {
        getAnimatorSet().playTogether(
                ObjectAnimator.ofFloat(view, "alpha", 0, .5f, 1).setDuration(mDuration)
        );
    }
}
