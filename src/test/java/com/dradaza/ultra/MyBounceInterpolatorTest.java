/*
 * Checks that the bounce interpolator returns 0 at the start, rises above 1 somewhere along the
 * way, and ends within 0.01 of 1.
 */
package com.dradaza.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyBounceInterpolatorTest {

    @Test
    public void startsAtZeroOvershootsAndSettlesAtOne() {
        MyBounceInterpolator interpolator = new MyBounceInterpolator(0.2, 20);
        assertEquals(0f, interpolator.getInterpolation(0f), 1e-6);
        float peak = 0;
        // Samples t from 0.01 to 1.00 in steps of 0.01 and keeps the highest value, so a single
        // sample above 1 is enough for the overshoot check to pass.
        for (int i = 1; i <= 100; i++) {
            peak = Math.max(peak, interpolator.getInterpolation(i / 100f));
        }
        assertTrue("overshoots above 1, got " + peak, peak > 1f);
        assertEquals(1f, interpolator.getInterpolation(1f), 0.01);
    }
}
