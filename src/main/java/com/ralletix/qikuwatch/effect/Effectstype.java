/*
 * Each constant holds an effect class, and getAnimator creates the effect by reflection, so every
 * listed class needs an accessible no-argument constructor.
 */
package com.ralletix.qikuwatch.effect;

/**
 * The view effects by name; getAnimator() returns a new effect instance each time.
 */
public enum Effectstype {

    Alpha(Alpha.class),
    BottomEnter(BottomEnter.class),
    BottomOut(BottomOut.class),
    Fall(Fall.class),
    FallOut(FallOut.class),
    Shake(Shake.class),
    StandardIn(StandardIn.class),
    StandardOut(StandardOut.class);

    private final Class<? extends BaseEffects> effectsClazz;

    private Effectstype(Class<? extends BaseEffects> mclass) {
        effectsClazz = mclass;
    }

    public BaseEffects getAnimator() {
        try {
            return effectsClazz.newInstance();
        } catch (Exception e) {
            // Reflection failures, such as a missing constructor, surface as an unchecked
            // IllegalStateException that carries the cause.
            throw new IllegalStateException(e);
        }
    }
}
