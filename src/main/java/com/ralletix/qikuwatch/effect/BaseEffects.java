package com.ralletix.qikuwatch.effect;

import android.view.View;

import com.nineoldandroids.animation.AnimatorSet;

/**
 * Base of the view effects: a subclass fills the AnimatorSet in setupAnimation, and start() plays
 * that same set, so listeners added through getAnimatorSet() beforehand fire.
 */
public abstract class BaseEffects {

    private static final int DURATION = 700;

    protected long mDuration = DURATION;

    private final AnimatorSet mAnimatorSet = new AnimatorSet();

    protected abstract void setupAnimation(View view);

    public void start(View view) {
        setupAnimation(view);
        mAnimatorSet.start();
    }

    public AnimatorSet getAnimatorSet() {
        return mAnimatorSet;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }
}
