/*
 * Maps animation progress t to 1 − e^(−t/amplitude)·cos(frequency·t): it starts at 0, overshoots
 * above 1 where the cosine is negative, and settles toward 1 as the exponential decays.
 */
package com.dradaza.ultra;

import android.view.animation.Interpolator;

public class MyBounceInterpolator implements Interpolator {
    private double mAmplitude = 1;
    private double mFrequency = 10;

    public MyBounceInterpolator(double amplitude, double frequency) {
        mAmplitude = amplitude;
        mFrequency = frequency;
    }

    public float getInterpolation(float time) {
        return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
                Math.cos(mFrequency * time) + 1);
    }
}
