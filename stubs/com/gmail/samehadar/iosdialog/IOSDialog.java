/*
 * Stand-in for IOSDialog of the iOS-like progress dialog library (not the real library): a
 * plain android.app.Dialog without a title, showing a spinning ProgressBar on a rounded box.
 * Its Builder sets the spinner colour, the box colour and how much the screen behind is dimmed.
 */
package com.gmail.samehadar.iosdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class IOSDialog extends Dialog {

    private IOSDialog(Context context, int spinnerColorRes, float dimAmount, int backgroundColor) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;

        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        if (spinnerColorRes != 0) {
            int spinnerColor = context.getColor(spinnerColorRes);
            spinner.setIndeterminateTintList(ColorStateList.valueOf(spinnerColor));
        }

        GradientDrawable box = new GradientDrawable();
        box.setColor(backgroundColor);
        box.setCornerRadius(12 * density);
        FrameLayout content = new FrameLayout(context);
        content.setBackground(box);
        int pad = Math.round(24 * density);
        content.setPadding(pad, pad, pad, pad);
        content.addView(spinner);
        setContentView(content);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(Math.max(0f, Math.min(1f, dimAmount)));
        }
    }

    public static class Builder {

        private final Context context;
        private int spinnerColorRes;
        private float dimAmount = 0.5f;
        private int backgroundColor = 0xCC000000;

        public Builder(Context context) {
            this.context = context;
        }

        /** The spinner's colour, as a colour resource id. */
        public Builder setSpinnerColorRes(int colorRes) {
            spinnerColorRes = colorRes;
            return this;
        }

        /** How dark the screen behind gets, from 0 to 1; larger values count as 1. */
        public Builder setDimAmount(float dimAmount) {
            this.dimAmount = dimAmount;
            return this;
        }

        /** The box's colour, as a colour value (not a resource id). */
        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        /** A new, not yet shown, dialog. */
        public IOSDialog build() {
            return new IOSDialog(context, spinnerColorRes, dimAmount, backgroundColor);
        }
    }
}
