package com.dradaza.ultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dradaza.ultra.ui_bottom.Discount.DiscountFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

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
        DiscountFragment.one = 0;
        DiscountFragment.two = 0;
        DiscountFragment.three = 0;
        DiscountFragment.four = 0;
        DiscountFragment.five = 0;
        DiscountFragment.six = 0;
    }

    private View openFromMenu() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestData.idle();
        RoboMenuItem item = new RoboMenuItem();
        item.setTitle("Discount");
        assertTrue(activity.onOptionsItemSelected(item));
        TestData.idle();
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
            assertTrue("button " + id, shown("Video doesn't available now"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertFalse(shown("Video doesn't available now"));
        }
        assertEquals(0, DiscountFragment.one + DiscountFragment.two + DiscountFragment.three
                + DiscountFragment.four + DiscountFragment.five + DiscountFragment.six);
    }

    @Test
    public void generateCodeWithAllSixRewardsSharesAPushKey() {
        View view = openFromMenu();
        DiscountFragment.one = 1;
        DiscountFragment.two = 2;
        DiscountFragment.three = 3;
        DiscountFragment.four = 4;
        DiscountFragment.five = 5;
        DiscountFragment.six = 6;
        view.findViewById(R.id.generatecode).performClick();
        TestData.idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Merch Discount", send.getStringExtra(Intent.EXTRA_SUBJECT).trim());
        String code = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue("push key, got " + code, code != null && code.startsWith("-") && code.length() > 10);
    }

    @Test
    public void generateCodeWithFiveOfSixRewardsRefuses() {
        View view = openFromMenu();
        DiscountFragment.one = 1;
        DiscountFragment.two = 2;
        DiscountFragment.three = 3;
        DiscountFragment.four = 4;
        DiscountFragment.five = 5;
        view.findViewById(R.id.generatecode).performClick();
        TestData.idle();
        assertTrue(shown("You must watch 6 ads at the same time"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private boolean shown(String text) {
        return hasText(activity.getWindow().getDecorView(), text);
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
