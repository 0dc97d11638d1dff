/*
 * Hosts a UserDetailFragment for the user whose id arrives in the "id" extra, or for the signed-in
 * member when there is none. The fragment is added only on first creation and looked up again
 * after a restore. finish asks it to return its result before the activity closes.
 */
package com.zallevex.snap.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.zallevex.snap.R;
import com.zallevex.snap.fragment.UserDetailFragment;
import com.zallevex.snap.prefs.UserStorage;

public class UserDetailsActivity extends BaseActivity implements UserDetailFragment.UserDetailListener {
    private UserDetailFragment detailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);

        String userId = getIntent().getStringExtra("id");
        if (userId == null) {
            userId = UserStorage.getMemberId(activity);
        }
        // After recreation the framework restores the fragment itself, so adding one again would
        // stack a duplicate; the field is taken from the container instead.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            detailFragment = UserDetailFragment.newInstance(userId, false);
            transaction.add(R.id.container, detailFragment);
            transaction.commit();
        } else {
            detailFragment = (UserDetailFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

        ui.statusbar.StatusBarUtils.setTransparent(activity);
    }

    @Override
    public void finish() {
        // Relies on detailFragment being set on both onCreate paths.
        detailFragment.returnUserResult();
        super.finish();
    }
}
