/*
 * Shows a start screen that animates two layout blocks into view and fades in a start button.
 * Pressing the button hides it, shows a progress indicator, stores first=1 in the private "key"
 * preferences, opens MainActivity and finishes this activity so Back does not return here.
 */
package com.dradaza.ultra;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class FirstActivity extends AppCompatActivity {
Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        button=findViewById(R.id.first_getstart);
        // Each block gets its own animation resource; setAnimation attaches it so it plays when
        // the view is drawn, which happens once the views are made visible below.
        findViewById(R.id.firstlinear).setAnimation(AnimationUtils.loadAnimation(this,R.anim.relativemove));
        findViewById(R.id.first_linear2).setAnimation(AnimationUtils.loadAnimation(this,R.anim.move));
        findViewById(R.id.firstlinear).setVisibility(View.VISIBLE);
        findViewById(R.id.first_linear2).setVisibility(View.VISIBLE);
        findViewById(R.id.areyou).setVisibility(View.VISIBLE);
        // Fades the start button from 20% to full opacity over 1300 ms after a 500 ms delay;
        // fillAfter keeps it at full opacity once the animation ends.
        final AlphaAnimation alphaAnimation=new AlphaAnimation(0.2f,1.0f);
        alphaAnimation.setDuration(1300);
        alphaAnimation.setStartOffset(500);
        alphaAnimation.setFillAfter(true);
        findViewById(R.id.first_getstart).startAnimation(alphaAnimation);
        findViewById(R.id.first_getstart).setVisibility(View.VISIBLE);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button.setVisibility(View.GONE);
                findViewById(R.id.first_progress).setVisibility(View.VISIBLE);
                // apply() writes the flag asynchronously, so the save does not hold up the
                // activity switch that follows.
                getSharedPreferences("key",MODE_PRIVATE).edit().putInt("first",1).apply();
                startActivity(new Intent(FirstActivity.this,MainActivity.class));
                finish();
            }
        });
    }

    /**
     * Disables the view and re-enables it 1000 ms later through a runnable posted to the view,
     * blocking repeat taps for that second.
     */
    private void preventClick(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        },1000);
    }
}
