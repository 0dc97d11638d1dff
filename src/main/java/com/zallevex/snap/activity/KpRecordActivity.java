/*
 * Shows RecordFragment, created with the kp flag true, once the camera and audio permission check
 * is settled. If either permission is missing, both are requested with code 1 and the fragment is
 * added from the result callback; otherwise it is added right away.
 */
package com.zallevex.snap.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;

import com.zallevex.snap.R;
import com.zallevex.snap.fragment.RecordFragment;

public class KpRecordActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kp_record);
        
        checkPermissions();
    }
    
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }, 1);
        } else {
            showRecordFragment();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        switch (requestCode) {
            case 1:
                // The fragment is added for request code 1 whatever grantResults contain.
                showRecordFragment();
                break;
            default:
                break;
        }
    }
    
    private void showRecordFragment(){
        FragmentManager fm = getSupportFragmentManager();
        // Keeps a second fragment out when the container already holds one, such as after
        // recreation restores it.
        if (fm.findFragmentById(R.id.container) != null) {
            return;
        }
        FragmentTransaction tx = fm.beginTransaction();
        tx.add(R.id.container, RecordFragment.newInstanceWithKp(true));
        // Commits synchronously, so a later check already sees the fragment, and does not throw if
        // state has already been saved.
        tx.commitNowAllowingStateLoss();
    }
}
