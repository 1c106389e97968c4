/*
 * Slides the view up from one view-height below its place, through half that distance, to rest,
 * and logs the height first. With zero height nothing moves.
 */
package com.ralletix.qikuwatch.effect;

import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;
import com.ralletix.qikuwatch.debug.Debugger;

public class BottomEnter extends BaseEffects {
    @Override
    protected void setupAnimation(View view) {
        Debugger.d("pop","get view height:"+view.getHeight());
        getAnimatorSet().playTogether(
                ObjectAnimator.ofFloat(view, "translationY",
                        view.getHeight(), view.getHeight() / 2, 0).setDuration(mDuration)
        );
    }
}
