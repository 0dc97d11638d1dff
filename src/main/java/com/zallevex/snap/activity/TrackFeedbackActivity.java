/*
 * Shows a static track feedback screen whose only action is a back button that closes it; the
 * status bar is tinted to a fixed color.
 */
package com.zallevex.snap.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.zallevex.snap.R;
import ui.statusbar.StatusBarUtils;

public class TrackFeedbackActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_feedback);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        StatusBarUtils.setStatusBarColor(context, Color.parseColor("#161820"));
    }
}
