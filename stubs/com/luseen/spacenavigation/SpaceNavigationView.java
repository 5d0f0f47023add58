/*
 * Stand-in for SpaceNavigationView of the space-navigation-view library (not the real library):
 * a horizontal bottom bar with a round centre button between the added items, each item an
 * ImageView showing its icon. Taps go to the SpaceOnClickListener; the selected item (or the
 * centre button, when it is selectable) is drawn at full strength, the others dimmed. The
 * selection survives recreation through onSaveInstanceState(Bundle) and
 * initWithSaveInstanceState(Bundle). Items carry their names as content descriptions, the centre
 * button "centre". Labels and badges are not drawn.
 */
package com.luseen.spacenavigation;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SpaceNavigationView extends LinearLayout {

    private static final String SELECTED_KEY = "com.luseen.spacenavigation.selectedIndex";
    private static final int CENTRE = -1;
    private static final float DIMMED = 0.5f;

    private final List<SpaceItem> items = new ArrayList<SpaceItem>();
    private final List<ImageView> itemViews = new ArrayList<ImageView>();
    private final ImageView centreButton;
    private SpaceOnClickListener listener;
    private boolean centreSelectable;
    private int selectedIndex = 0;

    public SpaceNavigationView(Context context) {
        this(context, null);
    }

    public SpaceNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        if (getBackground() == null) {
            setBackgroundColor(0xFF202020);
        }

        centreButton = new ImageView(context);
        centreButton.setContentDescription("centre");
        centreButton.setImageResource(android.R.drawable.ic_input_add);
        centreButton.setScaleType(ImageView.ScaleType.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFF3F51B5);
        centreButton.setBackground(circle);
        LayoutParams params = new LayoutParams(dp(56), dp(56));
        params.setMargins(dp(8), dp(4), dp(8), dp(4));
        centreButton.setLayoutParams(params);
        centreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                centreTapped();
            }
        });
        arrange();
    }

    /** Takes back the selection saved by onSaveInstanceState; does nothing for a null Bundle. */
    public void initWithSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_KEY)) {
            selectedIndex = savedInstanceState.getInt(SELECTED_KEY);
            showSelection();
        }
    }

    /** Saves the selected item (or the centre button) into outState. */
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(SELECTED_KEY, selectedIndex);
    }

    /** Adds an item; the first half of the items sit left of the centre button, the rest right. */
    public void addSpaceItem(SpaceItem item) {
        final int index = items.size();
        ImageView view = new ImageView(getContext());
        view.setImageResource(item.iconRes);
        view.setContentDescription(item.name);
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setLayoutParams(new LayoutParams(0, dp(56), 1f));
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                itemTapped(index);
            }
        });
        items.add(item);
        itemViews.add(view);
        arrange();
    }

    /** Badges are not drawn by this stand-in, so the choice has no visible effect. */
    public void shouldShowFullBadgeText(boolean shouldShowFullBadgeText) {
    }

    /** Items already show only their icons here. */
    public void showIconOnly() {
    }

    public void setCentreButtonSelectable(boolean isSelectable) {
        centreSelectable = isSelectable;
        showSelection();
    }

    /** Selects the centre button; it must have been made selectable first. */
    public void setCentreButtonSelected() {
        if (!centreSelectable) {
            throw new IllegalStateException(
                    "Call setCentreButtonSelectable(true) before setCentreButtonSelected()");
        }
        selectedIndex = CENTRE;
        showSelection();
    }

    public void setSpaceOnClickListener(SpaceOnClickListener spaceOnClickListener) {
        listener = spaceOnClickListener;
    }

    public void changeItemIconAtPosition(int itemIndex, int newIcon) {
        if (itemIndex < 0 || itemIndex >= items.size()) {
            throw new IndexOutOfBoundsException("No item at " + itemIndex + " of " + items.size());
        }
        items.get(itemIndex).iconRes = newIcon;
        itemViews.get(itemIndex).setImageResource(newIcon);
    }

    private void itemTapped(int index) {
        SpaceItem item = items.get(index);
        if (index == selectedIndex) {
            if (listener != null) {
                listener.onItemReselected(index, item.name);
            }
            return;
        }
        selectedIndex = index;
        showSelection();
        if (listener != null) {
            listener.onItemClick(index, item.name);
        }
    }

    private void centreTapped() {
        if (centreSelectable) {
            selectedIndex = CENTRE;
            showSelection();
        }
        if (listener != null) {
            listener.onCentreButtonClick();
        }
    }

    private void arrange() {
        removeAllViews();
        int left = (itemViews.size() + 1) / 2;
        for (int i = 0; i < itemViews.size(); i++) {
            if (i == left) {
                addView(centreButton);
            }
            addView(itemViews.get(i));
        }
        if (left == itemViews.size()) {
            addView(centreButton);
        }
        showSelection();
    }

    private void showSelection() {
        for (int i = 0; i < itemViews.size(); i++) {
            boolean selected = i == selectedIndex;
            itemViews.get(i).setSelected(selected);
            itemViews.get(i).setAlpha(selected ? 1f : DIMMED);
        }
        boolean centreSelected = selectedIndex == CENTRE;
        centreButton.setSelected(centreSelected);
        centreButton.setAlpha(centreSelected || !centreSelectable ? 1f : DIMMED);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
