/*
 * Shows the message list as a MessageListFragment, created with false, inside the container, and
 * makes the status bar transparent.
 */
package com.zallevex.snap.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.zallevex.snap.R;
import com.zallevex.snap.fragment.MessageListFragment;

public class MsgListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_list);
        // Only a fresh start adds the fragment, because after recreation the fragment manager
        // restores the one already added; adding again would stack a second list.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, MessageListFragment.newInstance(false));
            transaction.commit();
        }
        ui.statusbar.StatusBarUtils.setTransparent(activity);
    }
}
