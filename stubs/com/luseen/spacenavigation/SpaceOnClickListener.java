/*
 * Stand-in for SpaceOnClickListener of the space-navigation-view library (not the real
 * library): told about taps on a SpaceNavigationView.
 */
package com.luseen.spacenavigation;

public interface SpaceOnClickListener {

    /** The round centre button was tapped. */
    void onCentreButtonClick();

    /** An item other than the selected one was tapped; it is now selected. */
    void onItemClick(int itemIndex, String itemName);

    /** The item already selected was tapped again. */
    void onItemReselected(int itemIndex, String itemName);
}
