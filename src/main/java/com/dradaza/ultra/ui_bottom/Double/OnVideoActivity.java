package com.dradaza.ultra.ui_bottom.Double;

import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.dradaza.ultra.R;
import com.dradaza.ultra.wifiStateReceiver;

import java.util.ArrayList;

/**
 * One "Double" entry opened from the feed: its video plays on a loop above a pager of its two
 * images, and the close text returns to the feed. Of the extras the feed sends, only videourl,
 * imageurl1 and imageurl2 are shown here.
 */
public class OnVideoActivity extends AppCompatActivity {

    VideoView videoView;
    ViewPager viewPager;
    TextView closetxt;
    ViewPagerAdapter viewPagerAdapter;
    String videourl, imageurl1, imageurl2;
    /**
     * One receiver instance for the activity's life, because unregisterReceiver needs the same
     * object that was registered.
     */
    private wifiStateReceiver receiver = new wifiStateReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_video);

        videoView = findViewById(R.id.onvideo_video);
        viewPager = findViewById(R.id.onvideo_viewpager);
        closetxt = findViewById(R.id.onvideo_close);

        videourl = getIntent().getStringExtra("videourl");
        imageurl1 = getIntent().getStringExtra("imageurl1");
        imageurl2 = getIntent().getStringExtra("imageurl2");

        // A null URL leaves the VideoView empty rather than failing in Uri.parse.
        if (videourl != null) {
            videoView.setVideoURI(Uri.parse(videourl));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Looping is set here because the MediaPlayer is only handed out once
                    // preparation finishes.
                    mediaPlayer.setLooping(true);
                }
            });
            videoView.requestFocus();
            // start is called before preparation completes. VideoView begins playback once the
            // video is prepared.
            videoView.start();
        }

        // The Double ViewPagerAdapter always shows two pages, so it is set only when both images
        // are known.
        if (imageurl1 != null && imageurl2 != null) {
            ArrayList<String> imageurls = new ArrayList<>();
            imageurls.add(imageurl1);
            imageurls.add(imageurl2);
            viewPagerAdapter = new ViewPagerAdapter(this, imageurls);
            viewPager.setAdapter(viewPagerAdapter);
        }

        closetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing only finishes this activity, which returns to the feed that opened it.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback loops with no end, so it is stopped here when the screen is destroyed.
        videoView.stopPlayback();
    }

    /**
     * Listens for Wi-Fi state changes only while the screen is started, paired with onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }
}
