package com.dradaza.ultra;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher screen without a layout: it records the screen size in pixels for the grid adapters,
 * then opens FirstActivity until the welcome screen has stored first=1, MainActivity after that.
 */
public class SplashScreen extends AppCompatActivity {

    /**
     * Screen size in pixels; the adapters size their cards from these, so they must be set before
     * any grid is shown.
     */
    public static int height;
    public static int width;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Read once, in the orientation at launch. Nothing in this class updates them afterwards.
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;

        // FirstActivity stores first=1 in the "key" preferences when its button is pressed.
        Intent intent;
        // Missing or any value other than 1 counts as not yet welcomed.
        if (getSharedPreferences("key", MODE_PRIVATE).getInt("first", 0) == 1) {
            intent = new Intent(SplashScreen.this, MainActivity.class);
        } else {
            intent = new Intent(SplashScreen.this, FirstActivity.class);
        }
        startActivity(intent);
        // Finishing keeps the splash out of the back stack.
        finish();
    }
}
