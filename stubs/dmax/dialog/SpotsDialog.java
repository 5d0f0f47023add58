/*
 * Stand-in for SpotsDialog of the android-spotsdialog library (not the real library): its
 * Builder makes a plain android.app.AlertDialog showing a spinning ProgressBar and "Loading".
 * The theme set on the Builder styles the spinner.
 */
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.ProgressBar;

public final class SpotsDialog {

    private SpotsDialog() {
    }

    public static class Builder {

        private Context context;
        private int themeRes;

        public Builder setTheme(int themeRes) {
            this.themeRes = themeRes;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /** A new, not yet shown, progress dialog. */
        public AlertDialog build() {
            if (context == null) {
                throw new IllegalStateException("Call setContext before build");
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            Context spinnerContext = themeRes != 0
                    ? new ContextThemeWrapper(builder.getContext(), themeRes)
                    : builder.getContext();
            ProgressBar spinner = new ProgressBar(spinnerContext);
            spinner.setIndeterminate(true);
            int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
            spinner.setPadding(pad, pad, pad, pad);
            return builder.setMessage("Loading").setView(spinner).create();
        }
    }
}
