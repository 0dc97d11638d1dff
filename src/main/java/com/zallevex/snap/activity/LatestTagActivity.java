/*
 * Shows TagListFragment under a back button that closes the screen, and tints the status bar dark.
 */
package com.zallevex.snap.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zallevex.snap.R;
import com.zallevex.snap.fragment.TagListFragment;

import ui.statusbar.StatusBarUtils;

public class LatestTagActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_latest_tag);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Added only on first creation; on recreation the restored fragment is kept instead of
        // adding a second.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            tx.add(R.id.container, TagListFragment.newInstance());
            tx.commit();
        }
        // Applied on every creation, unlike the fragment above.
        StatusBarUtils.setColor(activity, Color.parseColor("#161820"));
    }
}
