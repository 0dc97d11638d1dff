/*
 * Screen that shows VideoListFragment in its container and nothing else.
 */
package com.zallevex.snap.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.zallevex.snap.R;
import com.zallevex.snap.fragment.VideoListFragment;

public class ImportActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, so adding again would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            tx.add(R.id.container, VideoListFragment.newInstance());
            tx.commit();
        }
    }
}
