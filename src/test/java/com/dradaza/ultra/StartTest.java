/*
 * Checks the first-run start path. The screen size is zeroed and SplashScreen is run through
 * create, start and resume. The test then asserts that it launched FirstActivity, that it is
 * finishing, and that it recorded a positive width and height.
 */
package com.dradaza.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestData.reset();
    }

    @Test
    public void freshInstallGoesFromSplashToFirstActivity() {
        // TestData.reset fills both fields from the display metrics, so they are zeroed here to
        // make the last assertion prove that the splash itself wrote them.
        SplashScreen.width = SplashScreen.height = 0;
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(SplashScreen.width > 0 && SplashScreen.height > 0);
    }
}
