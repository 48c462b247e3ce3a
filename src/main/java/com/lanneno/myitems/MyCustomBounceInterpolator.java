package com.lanneno.myitems;

import android.view.animation.Interpolator;

/**
 * A damped spring: overshoots and settles at 1, giving the buttons their bounce.
 */
public class MyCustomBounceInterpolator implements Interpolator {

    private static final double AMPLITUDE = 0.2;
    private static final double FREQUENCY = 20;

    @Override
    public float getInterpolation(float time) {
        return (float) (-1 * Math.pow(Math.E, -time / AMPLITUDE) * Math.cos(FREQUENCY * time) + 1);
    }
}
