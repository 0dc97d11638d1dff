package com.zallevex.snap.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zallevex.snap.R;
import com.zallevex.snap.fragment.NearbySnapFragment;

import ui.statusbar.StatusBarUtils;

/**
 * This screen hosts NearbySnapFragment in R.id.container and has a back button that closes it.
 */
public class NearbyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nearby);
        //返回
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The fragment is added on first create; after recreation the restored one is kept.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, NearbySnapFragment.newInstance());
            ft.commit();
        }
        StatusBarUtils.setColor(activity, 0xFF161820);
    }

}
