package com.dradaza.ultra.ui_bottom.home;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts margin on every item's right and bottom, and on the top and left only at the grid's outer
 * edges. This keeps gaps between items one margin wide instead of two.
 */
public class RecyclerViewMargin extends RecyclerView.ItemDecoration {

    private int margin;
    private final int columns;

    public RecyclerViewMargin(int margin, int columns) {
        this.margin = margin;
        // columns must be nonzero, because it is used as a divisor in getItemOffsets.
        this.columns = columns;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // This can be NO_POSITION (-1) for a view being removed. Java's -1 % columns is -1, so
        // such a view gets no left margin.
        int position = parent.getChildLayoutPosition(view);

        outRect.right = margin;
        outRect.bottom = margin;
        // Add top margin only for the first row to avoid double space between items
        if (position < columns) {
            outRect.top = margin;
        }
        // Add left margin only for the first column to avoid double space between items
        if(position % columns == 0){
            outRect.left = margin;
        }
    }
}
