package com.dradaza.ultra;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Watches the touches an activity passes in from dispatchTouchEvent and reports flings as swipe
 * directions (1 up, 2 down, 3 left, 4 right) and double taps to its listener. It only observes:
 * the activity still dispatches every event to its views as usual.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

    public static final int SWIPE_UP = 1;
    public static final int SWIPE_DOWN = 2;
    public static final int SWIPE_LEFT = 3;
    public static final int SWIPE_RIGHT = 4;

    /**
     * Thresholds in dp, scaled by the screen density in the constructor. A fling shorter or slower
     * than these is not a swipe.
     */
    private static final int SWIPE_MIN_DISTANCE_DP = 100;
    private static final int SWIPE_MIN_VELOCITY_DP = 100;

    /**
     * Callbacks of the filter; direction is one of the SWIPE_ constants.
     */
    public interface SimpleGestureListener {
        void onSwipe(int direction);

        void onDoubleTap();
    }

    GestureDetector detector;
    SimpleGestureListener listener;
    float swipeMinDistance;
    float swipeMinVelocity;

    public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
        // Must not be null: onFling and onDoubleTap call it without a check.
        this.listener = listener;
        this.detector = new GestureDetector(context, this);
        // Example: at density 2.0, both thresholds become 200, that is 200 px of travel and 200 px
        // per second.
        float density = context.getResources().getDisplayMetrics().density;
        this.swipeMinDistance = SWIPE_MIN_DISTANCE_DP * density;
        this.swipeMinVelocity = SWIPE_MIN_VELOCITY_DP * density;
    }

    /**
     * Feeds one touch event to the detector; returns whether it completed a gesture the detector
     * handled. The event itself is left unchanged.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    /**
     * The longer axis decides the direction, so a mostly sideways fling (paging the ViewPager)
     * never counts as a swipe up or down.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The detector may pass a null start event. No swipe is reported then.
        if (e1 == null || e2 == null) {
            return false;
        }
        float xDistance = Math.abs(e1.getX() - e2.getX());
        float yDistance = Math.abs(e1.getY() - e2.getY());

        // Equal distances fall to the vertical branch.
        if (xDistance > yDistance) {
            if (xDistance > swipeMinDistance && Math.abs(velocityX) > swipeMinVelocity) {
                // Finger moved right to left.
                listener.onSwipe(e1.getX() > e2.getX() ? SWIPE_LEFT : SWIPE_RIGHT);
                return true;
            }
        } else {
            if (yDistance > swipeMinDistance && Math.abs(velocityY) > swipeMinVelocity) {
                // Finger moved bottom to top.
                listener.onSwipe(e1.getY() > e2.getY() ? SWIPE_UP : SWIPE_DOWN);
                return true;
            }
        }
        // Flings below either threshold are not consumed, so the detector's other callbacks are
        // unaffected.
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Reported on the second tap's down event, before that finger lifts.
        listener.onDoubleTap();
        return true;
    }
}
