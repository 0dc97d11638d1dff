/*
 * Hosts the video-making screen, which has two tabs: an upload list and a recorder. Each tab is a
 * fragment shown in the container view. onCreate wires both tab buttons to switchTab and then
 * checks camera and microphone permissions. The first tab appears only once both permissions are
 * held, or after the permission request returns. switchTab keeps one cached fragment per tab,
 * swaps it into the container and moves the indicator under the active tab. currentFragment
 * records what is shown, so a back press can be routed to the recorder.
 */
package com.zallevex.snap.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.zallevex.snap.R;
import com.zallevex.snap.fragment.RecordFragment;
import com.zallevex.snap.fragment.VideoListFragment;
import com.zallevex.snap.model.PublishConfig;
import com.zallevex.snap.model.Tag;

public class MakeSnapActivity extends BaseActivity implements VideoListFragment.OnVideoListInteractionListener, RecordFragment.RecordCallback {
    private View uploadButton;
    private View uploadIndicator;
    private View recordButton;
    private View recordIndicator;
    /**
     * Null until the first switchTab, so the first non-forced switch to either tab proceeds.
     */
    private Tab currentTab;
    /**
     * The tab shown after the permission check; both the already-granted path and the permission
     * callback open it with force.
     */
    private Tab defaultTab = Tab.RECORD;
    private Fragment currentFragment;
    private Fragment uploadFragment;
    private Fragment recordFragment;
    private Tag snapTag;

    public enum Tab {
        UPLOAD,
        RECORD
    }

    /**
     * Opens the shooting screen; RecordFragment reads the time limit from the "duration" extra.
     */
    public static void start(Context context, PublishConfig publishConfig) {
        context.startActivity(new Intent(context, MakeSnapActivity.class)
                .putExtra("duration", publishConfig.maxDuration)
                .putExtra("PUBLISH_CONFIG_PARAMS", publishConfig));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        snapTag = getIntent().getParcelableExtra("tag_tag");
        setContentView(R.layout.activity_make_snap);
        uploadButton = findViewById(R.id.upload);
        uploadIndicator = findViewById(R.id.upload_indicator);
        recordButton = findViewById(R.id.record);
        recordIndicator = findViewById(R.id.record_indicator);
        // Taps pass force false, so tapping the tab that is already active does nothing.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(Tab.UPLOAD, false);
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(Tab.RECORD, false);
            }
        });
        checkPermissions();

    }


    /**
     * Both permissions must already be granted to skip the request. If either is missing, both are
     * requested together under request code 1, the code that onRequestPermissionsResult matches.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            switchTab(defaultTab, true);
        } else {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 opens the default tab, forced, so the recorder fragment is built
        // fresh once the permission dialog closes.
        switch (requestCode) {
            case 1:
                switchTab(defaultTab, true);
                break;
            default:
                break;
        }
    }

    // When force is set, the fragment for the tab is recreated even if that tab is already shown.
    private synchronized void switchTab(Tab tab, boolean force) {
        if (!force) {
            if (currentTab == tab) {
                return;
            }
        }
        Fragment target = null;
        switch (tab) {
            case UPLOAD:
                // A forced switch replaces the cached fragment with a new instance even when that
                // tab is already showing.
                if (uploadFragment == null || force) {
                    uploadFragment = VideoListFragment.newInstance();
                }
                target = uploadFragment;
                break;
            case RECORD:
                if (recordFragment == null || force) {
                    recordFragment = RecordFragment.newInstance();
                }
                target = recordFragment;
                break;
        }
        if (target == null) {
            return;
        }
        // currentTab is set before the transaction, so the indicators and onBackPressed agree with
        // the fragment that is about to appear.
        currentTab = tab;
        uploadIndicator.setVisibility(Tab.UPLOAD == currentTab ? View.VISIBLE : View.INVISIBLE);
        recordIndicator.setVisibility(Tab.RECORD == currentTab ? View.VISIBLE : View.INVISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, target);
        // Allowing state loss lets the replace go through even after the activity state has been
        // saved, as can happen when this runs from the permission callback; the change may then be
        // missing from that saved state.
        transaction.commitAllowingStateLoss();
        currentFragment = target;
    }

    @Override
    public void onBackPressed() {
        // With recorded sections pending, let the record fragment ask before leaving.
        if (currentTab == Tab.RECORD && currentFragment instanceof RecordFragment) {
            if (((RecordFragment) currentFragment).sectionCount > 0) {
                ((RecordFragment) currentFragment).showDiscardDialog();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
