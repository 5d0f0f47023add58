/*
 * Stand-in for SpaceItem of the space-navigation-view library (not the real library): the name
 * and icon of one item of a SpaceNavigationView.
 */
package com.luseen.spacenavigation;

public class SpaceItem {

    final String name;
    int iconRes;

    public SpaceItem(String name, int iconRes) {
        this.name = name;
        this.iconRes = iconRes;
    }
}
