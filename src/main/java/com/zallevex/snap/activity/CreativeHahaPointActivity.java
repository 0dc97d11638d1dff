/*
 * Screen that shows a HahaPointFragment in its container, with a back button that finishes the
 * activity and a dark status bar. The fragment is added only when savedInstanceState is null.
 */
package com.zallevex.snap.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zallevex.snap.R;
import com.zallevex.snap.fragment.HahaPointFragment;

import ui.statusbar.StatusBarUtils;

public class CreativeHahaPointActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_creative_haha_point);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // Added on first creation only; the fragment manager restores it after recreation.
            transaction.add(R.id.container, HahaPointFragment.newInstance());
            transaction.commit();
        }

        { // 修改状态栏颜色
            int color = Color.parseColor("#161820");
            StatusBarUtils.setColor(activity, color);
        }
    }

}
