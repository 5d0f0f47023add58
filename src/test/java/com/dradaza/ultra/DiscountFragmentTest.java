/*
 * Opens DiscountFragment through MainActivity's "Discount" menu item and checks the six ad buttons
 * and the generate-code button. No rewarded ad loads in these tests. The reward flags are public
 * static fields of DiscountFragment, so setUp clears them and earn() sets them directly in place
 * of ads actually being watched. Each test opens a fresh MainActivity through openFromMenu(), then
 * clicks buttons by id on the fragment's root view.
 */
package com.dradaza.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dradaza.ultra.ui_bottom.Discount.DiscountFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** DiscountFragment as MainActivity's "Discount" menu item opens it. No rewarded ad loads here. */
@RunWith(RobolectricTestRunner.class)
public class DiscountFragmentTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestData.reset();
        SplashScreen.width = 1080;
        SplashScreen.height = 1920;
        // The flags are static and outlive any fragment, so each test starts with no reward
        // earned.
        earn(0);
    }

    /** Sets the first count reward flags (one = 1, two = 2, ...) and clears the others. */
    private static void earn(int count) {
        DiscountFragment.one = count >= 1 ? 1 : 0;
        DiscountFragment.two = count >= 2 ? 2 : 0;
        DiscountFragment.three = count >= 3 ? 3 : 0;
        DiscountFragment.four = count >= 4 ? 4 : 0;
        DiscountFragment.five = count >= 5 ? 5 : 0;
        DiscountFragment.six = count >= 6 ? 6 : 0;
    }

    /**
     * Starts a new MainActivity and picks Discount from its menu. Returns the fragment's root view
     * so buttons can be clicked by id.
     */
    private View openFromMenu() {
        activity = TestData.startMain();
        assertTrue(TestData.chooseMenu(activity, "Discount"));
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(fragment instanceof DiscountFragment);
        return fragment.getView();
    }

    @Test
    public void eachAdButtonSaysVideoNotAvailableWhileNoAdIsLoaded() {
        View view = openFromMenu();
        int[] buttons = {R.id.firstad, R.id.secondad, R.id.thirdad, R.id.fourthad, R.id.fifthad, R.id.sixthad};
        for (int id : buttons) {
            view.findViewById(id).performClick();
            TestData.idle();
            assertTrue("button " + id, TestData.shows(activity, "Video doesn't available now"));
            // Five seconds of main-looper time must clear the message before the next button is
            // clicked, so each button is checked on its own.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertFalse(TestData.shows(activity, "Video doesn't available now"));
        }
        // No click may earn a reward while no ad is loaded, so all six flags still add up to 0.
        assertEquals(0, DiscountFragment.one + DiscountFragment.two + DiscountFragment.three
                + DiscountFragment.four + DiscountFragment.five + DiscountFragment.six);
    }

    @Test
    public void generateCodeWithAllSixRewardsSharesAPushKey() {
        View view = openFromMenu();
        // The flags are set after the fragment is open, so what the click sees is their value at
        // click time.
        earn(6);
        view.findViewById(R.id.generatecode).performClick();
        TestData.idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, which is taken back out of EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Merch Discount", send.getStringExtra(Intent.EXTRA_SUBJECT).trim());
        String code = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must look like a database push key: it starts with "-" and is longer
        // than ten characters.
        assertTrue("push key, got " + code, code != null && code.startsWith("-") && code.length() > 10);
    }

    @Test
    public void generateCodeWithFiveOfSixRewardsRefuses() {
        View view = openFromMenu();
        // With the sixth flag at 0, the button must refuse: it shows the message and starts no
        // activity.
        earn(5);
        view.findViewById(R.id.generatecode).performClick();
        TestData.idle();
        assertTrue(TestData.shows(activity, "You must watch 6 ads at the same time"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
