/*
 * Hosts the main screen: a bottom navigation bar over one container that holds four tab fragments,
 * switched by hiding and showing. Each tab's fragment is created on first use and kept in a list
 * indexed by tab, and showFragment alone changes the shown tab and the nav icons. New-message dots
 * are read from session preferences, both on resume and when a broadcast arrives while the screen
 * is visible. On resume it also asks for storage permission and looks for an unpublished recorded
 * video to offer again. The activity stays bound to PublishService while it exists and exposes the
 * binding through publishService.
 */
package com.zallevex.snap.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zallevex.snap.R;
import com.zallevex.snap.fragment.HomeFragment;
import com.zallevex.snap.fragment.MessageListFragment;
import com.zallevex.snap.fragment.TagFragment;
import com.zallevex.snap.fragment.UserDetailFragment;
import com.zallevex.snap.model.Tag;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.prefs.UserStorage;
import com.zallevex.snap.receiver.BroadcastActions;
import com.zallevex.snap.service.PublishService;
import com.zallevex.snap.util.CacheUtils;
import com.zallevex.snap.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements HomeFragment.OnTabChangeListener,
            MessageListFragment.OnMessagesRefreshedListener,
            UserDetailFragment.UserDetailListener {
    /**
     * Intent extra keys read by onNewIntent: refresh_self switches to the self tab and refreshes
     * it.
     */
    public static String refreshSelfExtra = "refresh_self";
    public static String publishTypeExtra = "publish_type";

    /**
     * Static, so it outlives this instance. NavReceiver reads it to skip dots for the tab already
     * on screen, and only showFragment writes it (0 home, 1 topic, 2 messages, 3 self).
     */
    public static int currentTab = 0;

    private View navigatorView;
    private View navigatorLineView;

    private View homeNavView;
    private ImageView homeNavIcon;
    private View homeNewMsgDot;

    private View msgNavView;
    private ImageView msgNavIcon;
    private View msgNewMsgDot;

    private View publishNavView;

    private View topicNavView;
    private ImageView topicNavIcon;
    private View topicNewMsgDot;

    private View selfNavView;
    private ImageView selfNavIcon;

    private FragmentManager fragmentManager = null;
    private FragmentTransaction fragmentTransaction = null;
    /**
     * Indexed by tab number and padded with nulls, so a slot stays null until that tab is first
     * opened.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();

    /**
     * The fragment currently shown in the container; null only before the first showFragment call.
     */
    private Fragment currentFragment = null;
    /**
     * Kept so checkDraftVideo will not stack a second draft prompt over one already showing.
     */
    private AlertDialog publishDraftDialog;

    /**
     * Null until the binding connects and again after the service disconnects, so callers must
     * check it first.
     */
    public PublishService publishService;
    private ServiceConnection publishConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            publishService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PublishService.PublishBinder binder = (PublishService.PublishBinder) service;
            publishService = binder.getService();
        }
    };

    private NavReceiver navReceiver = new NavReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(context, PublishService.class);
        // Bound here and unbound in onDestroy, so the binding lasts for the whole life of the
        // activity.
        bindService(intent, publishConnection, Context.BIND_AUTO_CREATE);

        setContentView(R.layout.activity_main);
        // After recreation the fragments list starts empty while the manager restores the old tab
        // fragments, so those would sit under the new ones. Removing them now, synchronously,
        // leaves the container empty before initViews adds the home tab.
        if (savedInstanceState != null) {
            // The tabs are made anew in initViews, so the fragments restored into the container go.
            FragmentTransaction restored = getSupportFragmentManager().beginTransaction();
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f.getId() == R.id.container) {
                    restored.remove(f);
                }
            }
            restored.commitNowAllowingStateLoss();
        }
        initViews();
    }



    @Override
    protected void onDestroy() {
        unbindService(publishConnection);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }

    /**
     * Binds the nav views, hides all three dots until onResume reads their state, wires each tab
     * to its index, and ends by showing the home tab.
     */
    private void initViews() {
        navigatorView = findViewById(R.id.navigator);
        navigatorLineView = findViewById(R.id.navigator_line);

        homeNavView = findViewById(R.id.nav_home);
        homeNavIcon = findViewById(R.id.nav_home_iv);
        homeNewMsgDot = findViewById(R.id.nav_home_new_msg);
        homeNewMsgDot.setVisibility(View.GONE);

        msgNavView = findViewById(R.id.nav_msg);
        msgNavIcon = findViewById(R.id.nav_msg_iv);
        msgNewMsgDot = findViewById(R.id.nav_msg_new_msg);
        msgNewMsgDot.setVisibility(View.GONE);

        publishNavView = findViewById(R.id.nav_publish);

        topicNavView = findViewById(R.id.nav_topic);
        topicNavIcon = findViewById(R.id.nav_topic_iv);
        topicNewMsgDot = findViewById(R.id.nav_topic_new_msg);
        topicNewMsgDot.setVisibility(View.GONE);

        selfNavView = findViewById(R.id.nav_self);
        selfNavIcon = findViewById(R.id.nav_self_iv);

        homeNavView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(0, false);
                clearHomeNewMsgDot();
            }
        });

        topicNavView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(1, false);
            }
        });

        msgNavView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message tab refreshes only when its dot is visible, that is, when there are
                // unread messages.
                showFragment(2, msgNewMsgDot.getVisibility() == View.VISIBLE);
            }
        });

        selfNavView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(3, false);
            }
        });

        publishNavView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap opens the recorder with a 15-second limit (15*1000 = 15000 ms); a long
                // press below allows 60000 ms.
                startActivity(new Intent(context, MakeSnapActivity.class)
                        .putExtra("duration", 15*1000L));
            }
        });
        publishNavView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                startActivity(new Intent(context, MakeSnapActivity.class)
                        .putExtra("duration", 60*1000L));
                // Returning true consumes the long press, so the plain click does not fire as
                // well.
                return true;
            }
        });

        showFragment(0, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // A tag extra takes precedence and opens that tag's details in challenge mode;
            // refresh_self is looked at only when there is no tag.
            if (bundle.containsKey("tag")) {
                Tag tag = bundle.getParcelable("tag");
                startActivity(new Intent(context, TagDetailsActivity.class)
                        .putExtra("tag", tag).putExtra("is_challenging", true));

            } else if (bundle.containsKey(refreshSelfExtra)) {
                boolean refreshSelf = bundle.getBoolean(refreshSelfExtra, false);
                if (refreshSelf) {
                    // A false or missing refresh_self does nothing. If the self tab has not been
                    // created yet, showFragment makes a new one and the refresh flag goes unused.
                    showFragment(3, true);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered on every resume and removed in onStop, so the dots change
        // only while the screen is visible; onResume then re-reads both dots to catch changes made
        // meanwhile.
        requestStoragePermission();
        registerNavReceiver();
        updateHomeNewMsgDot();
        updateMsgDot();

        checkDraftVideo();
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterNavReceiver();
    }

    /**
     * Looks in the record directory for edit.mp4 first and falls back to record.mp4. The file
     * found is renamed to re_edit.mp4, and the prompt is built only if the rename succeeds. Since
     * neither source name exists afterwards, the same draft is not offered again on the next
     * resume.
     */
    private void checkDraftVideo() {
        // Without this guard, a resume while the prompt is showing could pick up and rename a
        // newer file under the open dialog.
        if (publishDraftDialog != null && publishDraftDialog.isShowing()) {
            return;
        }
        File recordDir = StorageUtils.getRecordDir(this);
        if (recordDir != null) {
            String editFilePath = recordDir.getPath() + "/edit.mp4";
            String recordFilePath = recordDir.getPath() + "/record.mp4";
            File editFile = new File(editFilePath);
            File recordFile = new File(recordFilePath);
            if (!editFile.exists()) {
                if (recordFile.exists()) {
                    editFile = recordFile;
                } else {
                    editFile = null;
                }
            }
            if (editFile != null) {
                // move the leftover video aside so it can be offered for re-editing
                File reEditFile = new File(recordDir.getPath() + "/re_edit.mp4");
                if (editFile.renameTo(reEditFile)) {
                    final File finalRecordDir = recordDir;
                    final File finalReEditFile = reEditFile;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("你有个未发布的视频，是否继续编辑？");
                    builder.setPositiveButton("继续编辑", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Opens the editor on the renamed copy.
                            EditActivity.start(context, false, 1, finalReEditFile.getPath(), null,
                                    null, false, false);
                        }
                    });
                    builder.setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // delete the draft directory
                            CacheUtils.deleteRecursive(finalRecordDir);

                            dialog.dismiss();
                        }
                    });
                    // Not cancelable, so the user must choose to keep editing or to discard.
                    publishDraftDialog = builder.setCancelable(false).create();
                    // Skipped while the activity is finishing, since the dialog would have no
                    // window to show in.
                    if (!isFinishing()) {
                        publishDraftDialog.show();
                    }
                }
            }
        }
    }

    private void requestStoragePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The request is made only when no rationale is expected; when Android says a
            // rationale should be shown, nothing is requested on this resume. Request code 1
            // matches the case in onRequestPermissionsResult.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
    	super.onAttachFragment(fragment);
    }

    /**
     * Returns the tab's fragment, creating it on first use. For example, opening tab 2 first with
     * the list as [home] pads it to [home, null, null], then stores the new MessageListFragment at
     * index 2 and adds it to the container. An existing self or message fragment refreshes only
     * when refresh is true. Choosing the tab already shown changes nothing, except that home
     * refreshes its content; only the switching branch commits the transaction.
     */
    private synchronized void showFragment(int tab, boolean refresh) {
        Fragment fragment = null;
        if (fragments.size() > tab) {
            fragment = fragments.get(tab);
        }
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        fragmentTransaction = fragmentManager.beginTransaction();
        if (fragment == null) {
            switch (tab) {
                case 1:
                    fragment = TagFragment.newInstance();
                    break;
                case 2:
                    fragment = MessageListFragment.newInstance();
                    break;
                case 3:
                    fragment = UserDetailFragment.newInstance(UserStorage
                            .getMemberId(context), true);
                    break;
                default:
                    fragment = HomeFragment.newInstance();
                    break;
            }
            // Pads with nulls so set(tab, …) is in range even when tabs are opened out of order.
            while (fragments.size() <= tab) {
                fragments.add(null);
            }
            fragments.set(tab, fragment);
            fragmentTransaction.add(R.id.container, fragment);

        } else {
            if (fragment instanceof UserDetailFragment) {
                if (refresh) {
                    ((UserDetailFragment) fragment).applyIntentTabAndRefresh();
                }
            } else if (fragment instanceof MessageListFragment) {
                if (refresh) {
                    ((MessageListFragment) fragment).scrollToTopAndRefresh();
                }
            }
        }
        if (fragment == currentFragment) {
            if (currentFragment instanceof HomeFragment) {
                ((HomeFragment) currentFragment).refreshCurrent();
            }
        } else {
            // The fragment being left is told to refresh first: home refreshes its channel tab,
            // self its tab fragments.
            if (currentFragment instanceof HomeFragment) {
                ((HomeFragment) currentFragment).refreshChannelTab();
            } else if (currentFragment instanceof UserDetailFragment) {
                ((UserDetailFragment) currentFragment).refreshTabFragments();
            }
            if (currentFragment != null) {
                fragmentTransaction.hide(currentFragment);
                currentFragment.setMenuVisibility(false);
                currentFragment.setUserVisibleHint(false);
            }
            fragmentTransaction.show(fragment);
            // Committed synchronously so the hide and show have happened before the visibility
            // hints below are set and the icons change.
            fragmentTransaction.commitNowAllowingStateLoss();
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            currentFragment = fragment;
            currentTab = tab;

            navigatorView.setBackgroundResource(R.drawable.nav_bg_1);
            navigatorLineView.setVisibility(View.GONE);

            // Only the icon of the new currentTab gets its selected image; the other three get
            // their unselected images.
            homeNavIcon.setImageResource(currentTab == 0 ? R.drawable.nav_home_selected : R.drawable.nav_home_not_selected);
            topicNavIcon.setImageResource(1 == currentTab ? R.drawable.nav_topic_selected : R.drawable.nav_topic_not_selected);
            msgNavIcon.setImageResource(2 == currentTab ? R.drawable.nav_tag_selected : R.drawable.nav_tag_not_selected);
            selfNavIcon.setImageResource(3 == currentTab ? R.drawable.nav_self_selected : R.drawable.nav_self_not_selected);
        }

    }

    private void registerNavReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // Priority matters only for ordered broadcasts, where it puts this receiver near the
        // front.
        intentFilter.setPriority(1000);
        intentFilter.addAction(BroadcastActions.getHomeNavNewMsgAction(context));
        intentFilter.addAction(BroadcastActions.getHomeNewMsgAction(context));
        intentFilter.addAction(BroadcastActions.getFriendNavNewMsgAction(context));
        registerReceiver(navReceiver, intentFilter);
    }

    private void unregisterNavReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example if onStop runs without a matching onResume; that case is
            // ignored.
            unregisterReceiver(navReceiver);
        } catch (IllegalArgumentException e) {
            //ignore.
        }
    }

    private class NavReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.getFriendNavNewMsgAction(context).equals(intent.getAction())) {
                if (currentTab != 1) {

                }
            } else if (BroadcastActions.getHomeNavNewMsgAction(context).equals(intent.getAction())) {
                // The home dot is not raised while the home tab is already on screen.
                if (currentTab != 0) {
                    updateHomeNewMsgDot();
                }
            } else if (BroadcastActions.getHomeNewMsgAction(context).equals(intent.getAction())) {
                // This action drives the message tab's dot, which updateMsgDot sets from the saved
                // message count.
                updateMsgDot();
            }
        }
    }

    @Override
    public void onTabChanged(int selectedTabPos) {

    }

    private void updateHomeNewMsgDot() {
        // A session flag set outside this class; clearHomeNewMsgDot, run when the home tab is
        // tapped, resets it.
        boolean hasNewMsg = PrefsHelper.getSessionPrefs(context).getBoolean("msg_has_new_home_nav", false);
        homeNewMsgDot.setVisibility(hasNewMsg ? View.VISIBLE : View.GONE);
    }

    private void clearHomeNewMsgDot() {
        homeNewMsgDot.setVisibility(View.GONE);
        PrefsHelper.getSessionEditor(context).putBoolean("msg_has_new_home_nav", false).apply();
    }

    public void updateMsgDot() {
        int count = PrefsHelper.getSessionPrefs(context).getInt("msg_count", 0);
        // Any positive count shows the dot; zero or a missing value hides it.
        if (count > 0) {
            msgNewMsgDot.setVisibility(View.VISIBLE);
        } else {
            msgNewMsgDot.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMessagesRefreshed() {
        // Resetting the stored count as well keeps the next updateMsgDot from bringing the dot
        // back.
        PrefsHelper.getSessionEditor(context).putInt("msg_count", 0).apply();
        msgNewMsgDot.setVisibility(View.GONE);
    }

    private long lastBackPressTime = 0;

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms exit. lastBackPressTime starts at 0, so the first press
        // always shows the hint. For example: a press at t=0 shows it, a press at t=1500 ms
        // finishes, and a press at t=2500 ms would show the hint again and restart the window.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            final Toast toast = Toast.makeText(getApplication(), "再按一次退出",
                    Toast.LENGTH_LONG);
            toast.show();
            // The long toast is cancelled after two seconds so it lasts only as long as the exit
            // window.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    toast.cancel();
                }
            }, 2000);
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
            super.onBackPressed();
        }
    }
}
