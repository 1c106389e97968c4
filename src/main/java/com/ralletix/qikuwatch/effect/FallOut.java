/*
 * Shrinks the view from full to half size while fading it out. The fade lasts 1.5 times mDuration,
 * so it ends after the shrink is done.
 */
package com.ralletix.qikuwatch.effect;

import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;

public class FallOut extends BaseEffects {

    @Override
    protected void setupAnimation(View view) {

        getAnimatorSet().playTogether(
                ObjectAnimator.ofFloat(view, "scaleX", 1, 0.5f).setDuration(mDuration),
                ObjectAnimator.ofFloat(view, "scaleY", 1, 0.5f).setDuration(mDuration),
                ObjectAnimator.ofFloat(view, "alpha", 1, 0).setDuration(mDuration * 3 / 2)

        );
    }
}
