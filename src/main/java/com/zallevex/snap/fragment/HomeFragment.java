/*
 * Hosts a title bar with follow, hot and channel tabs, and switches child fragments inside one
 * container. Each child is created the first time its tab is chosen and afterwards only hidden or
 * shown. The fragments list is indexed by tab number 0, 1 and 3, so slot 2 stays null. The channel
 * tab's content depends on a Channel read from session prefs and replaced through
 * ChannelActivity's result, which drops the cached channel child so it is rebuilt. A receiver
 * registered in onResume and unregistered in onStop updates the message badge and the follow-tab
 * dot from session prefs. The host must implement OnTabChangeListener, which is told of every real
 * tab switch.
 */
package com.zallevex.snap.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevex.snap.R;
import com.zallevex.snap.activity.ChannelActivity;
import com.zallevex.snap.activity.KpRecordActivity;
import com.zallevex.snap.activity.MainActivity;
import com.zallevex.snap.model.Channel;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.receiver.BroadcastActions;
import com.zallevex.snap.service.PublishService;
import com.zallevex.snap.util.net.ApiClient;
import ui.statusbar.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {

    /**
     * This is a static field, so its value (0, 1 or 3) is shared by every instance and outlives
     * the fragment.
     */
    public static int selectedTab = 0;

    private FrameLayout container;
    private TextView msgCount;
    private ImageView msgIcon;

    private View followTab;
    private TextView followText;
    private View followNewDot;
    private View hotTab;
    private TextView hotText;
    private View channelTab;
    private TextView channelText;

    private OnTabChangeListener tabListener;

    private Channel channel;

    private FragmentManager fragmentManager = null;
    /**
     * Holds whichever transaction was begun most recently. selectTab and onActivityResult each
     * start a new one.
     */
    private FragmentTransaction fragmentTransaction = null;

    /**
     * Children indexed by tab number, padded with nulls. A null slot makes selectTab create a new
     * child.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private Fragment currentFragment = null;

    /**
     * One receiver per fragment, registered and unregistered repeatedly across resume and stop.
     */
    private HomeReceiver receiver = new HomeReceiver();

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    public HomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //取最后选中的频道
        String savedChannel = PrefsHelper.getSessionPrefs(getContext())
                .getString("home_channel", null);
        // Gson returns null for a null string, so on first use this falls back to a channel with a
        // null id. In selectTab, a null id selects NearbySnapFragment.
        channel = ApiClient.gson().fromJson(savedChannel, Channel.class);
        if (channel == null) {
            channel = new Channel();
            channel.id = null;
            channel.name = "附近";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.container = (FrameLayout) view.findViewById(R.id.container);

        followTab = view.findViewById(R.id.follow);
        followText = (TextView) view.findViewById(R.id.follow_tv);
        followNewDot = view.findViewById(R.id.follow_new_msg);
        // The dot starts hidden and is shown only by a follow-tab broadcast.
        followNewDot.setVisibility(View.GONE);

        hotTab = view.findViewById(R.id.hot);
        hotText = (TextView) view.findViewById(R.id.hot_tv);

        channelTab = view.findViewById(R.id.channel);
        channelText = (TextView) view.findViewById(R.id.channel_tv);

        followTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility is read before clearFollowDot hides it, so the follow feed reloads
                // only when the dot was showing.
                selectTab(0, followNewDot.getVisibility() == View.VISIBLE);
                clearFollowDot();
            }
        });

        hotTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1, false);
            }
        });

        channelTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(3, false);
            }
        });

        msgCount = (TextView) view.findViewById(R.id.msg_count);
        msgIcon = (ImageView) view.findViewById(R.id.msg_iv);

        view.findViewById(R.id.channel_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is the one onActivityResult matches.
                startActivityForResult(new Intent(getActivity(), ChannelActivity.class), 1);
            }
        });

        view.findViewById(R.id.kp_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                PublishService.PublishState state = null;
                // Recording starts only when the host is MainActivity with a non-null
                // publishService. A PUBLISHING or PUBLISH_FAILED state shows a centred toast
                // instead, and with no service nothing happens.
                if (activity != null && activity instanceof MainActivity) {
                    PublishService service = ((MainActivity) activity).publishService;
                    if (service != null) {
                        state = service.state;
                    }
                    if (activity != null && service != null) {
                        if (state == PublishService.PublishState.PUBLISHING || state == PublishService.PublishState.PUBLISH_FAILED) {
                            Toast toast =
                                    Toast.makeText(activity, "您有未发布成功的快拍，请发布完成后再拍摄哦", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            startActivity(new Intent(getActivity(), KpRecordActivity.class));
                        }
                    }
                }
            }
        });

        // After recreation, the child manager restores the old children, but the fragments list
        // starts empty. Removing them all and committing at once lets selectTab add fresh children
        // without stacking them over the restored ones.
        if (savedInstanceState != null && fragments.isEmpty()) {
            if (fragmentManager == null) {
                fragmentManager = getChildFragmentManager();
            }
            List<Fragment> restored = fragmentManager.getFragments();
            if (restored != null && !restored.isEmpty()) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                for (Fragment f : restored) {
                    if (f != null) {
                        ft.remove(f);
                    }
                }
                ft.commitNowAllowingStateLoss();
            }
        }
        // On a new list the follow child is created here, so the reload flag has no effect. It
        // only matters when the child already exists.
        selectTab(0, true);
        StatusBarUtils.setStatusBarStyle(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with unregisterHomeReceiver in onStop. The badge is read again
        // because broadcasts sent while stopped were not received.
        registerHomeReceiver();
        updateMsgCount();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterHomeReceiver();
    }

    /**
     * Does nothing unless the visible child implements Reloadable.
     */
    public void refreshCurrent() {
        if (currentFragment != null && currentFragment instanceof Reloadable) {
            ((Reloadable) currentFragment).reload();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Channels are compared by id only. From nearby (null id) to id "x" counts as a change,
        // while null to null, or the same id, keeps the current channel and its child. Either way
        // the channel tab is selected afterwards.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Channel newChannel = data.getParcelableExtra("channel");
            if ((newChannel.id == null && channel.id != null) ||
                    (newChannel.id != null && !newChannel.id.equals(channel.id))) {
                channel = newChannel;
                //频道变化，销毁频道fragment
                if (fragments.size() > 3) {
                    Fragment channelFragment = fragments.get(3);
                    if (channelFragment != null) {
                        if (fragmentManager == null) {
                            fragmentManager = getChildFragmentManager();
                        }
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.remove(channelFragment);
                        fragmentTransaction.commitNowAllowingStateLoss();
                        fragments.set(3, null);
                    }
                }
                // The saved JSON is what onCreate reads back the next time the fragment is
                // created.
                channelText.setText(channel.name);
                //保存最近使用的频道
                PrefsHelper.getSessionEditor(getContext()).putString("home_channel", ApiClient.gson().toJson(channel)).apply();
            }
            selectTab(3, false);
        }
    }

    public void updateMsgCount() {
        int count = PrefsHelper.getSessionPrefs(getActivity()).getInt(
            "msg_count", 0);
        if (count > 0) {
            // A count of 1 to 99 is shown as is. For example, 150 shows "99+", and zero or below
            // hides the badge.
            msgCount.setText(count > 99 ? "99+" : "" + count);
            msgCount.setVisibility(View.VISIBLE);
        } else {
        	msgCount.setText("0");
            msgCount.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The status bar style is applied again each time this fragment is shown.
        if (!hidden) {
            StatusBarUtils.setStatusBarStyle(getActivity());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTabChangeListener) {
            tabListener = (OnTabChangeListener) context;
        } else {
            // Attaching to a host that does not implement OnTabChangeListener throws here.
            throw new RuntimeException(context.toString()
                + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        tabListener = null;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
    }

    /**
     * 选中某一个tab
     *
     * @param index 0 关注 1 最热 3 频道
     */
    private synchronized void selectTab(int index, boolean reload) {
        // Finds or creates the child for the index, then hides the current child and shows the
        // chosen one in a single committed transaction. Finally it updates selectedTab, the
        // listener, the container anchor and the tab styles. Choosing the tab that is already
        // visible skips the switch.
        Fragment fragment = null;
        // An index past the end of the list counts as a missing child.
        if (fragments.size() > index) {
            fragment = fragments.get(index);
        }
        if (fragmentManager == null) {
            fragmentManager = getChildFragmentManager();
        }
        fragmentTransaction = fragmentManager.beginTransaction();

        if (fragment == null) {
            // Index 0 is follow and 1 is hot. Any other index builds the channel child, which is
            // the nearby feed when the channel id is null and a topic feed otherwise.
            switch (index) {
                case 0:
                    fragment = FollowFlowFragment.newInstance();
                    break;
                case 1:
                    fragment = HotFragment.newInstance();
                    break;
                default:
                    if (channel.id == null) {
                        fragment = NearbySnapFragment.newInstance();
                    } else {
                        fragment = TopicFragment.newInstance(channel);
                    }
                    break;
            }
            // The list is padded up to the index. With size 2 and index 3, nulls are added at 2
            // and 3, then slot 3 is set.
            while (fragments.size() <= index) {
                fragments.add(null);
            }
            fragments.set(index, fragment);
            fragmentTransaction.add(R.id.container, fragment);
        } else {
            // Only an existing follow child reloads on request. Other children keep their state
            // when shown again.
            if (fragment instanceof FollowFlowFragment) {
                if (reload) {
                    ((FollowFlowFragment) fragment).reload();
                }
            }
        }

        if (fragment != currentFragment) {
            // An outgoing PlayListFragment refreshes its current item before it is hidden.
            if (currentFragment instanceof PlayListFragment) {
                ((PlayListFragment) currentFragment).refreshCurrentItem();
            }
            if (currentFragment != null) {
                fragmentTransaction.hide(currentFragment);
                currentFragment.setMenuVisibility(false);
                currentFragment.setUserVisibleHint(false);
            }
            fragmentTransaction.show(fragment);
            // The commit is synchronous, so the child is already shown when its menu and
            // visibility hints are set.
            fragmentTransaction.commitNowAllowingStateLoss();
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            currentFragment = fragment;

            selectedTab = index;
            if (tabListener != null) {
                tabListener.onTabChanged(selectedTab);
            }

            ConstraintLayout.LayoutParams lp =
                (ConstraintLayout.LayoutParams) container.getLayoutParams();
            lp.topToBottom = R.id.title_bar;
            // -1 is ConstraintLayout's unset value. It clears any top-to-top constraint so the
            // container sits below the title bar.
            lp.topToTop = -1;
            container.setLayoutParams(lp);

            // The selected tab is disabled so clicking it again does nothing, and it is drawn
            // white and bold while the others are grey.
            followTab.setEnabled(selectedTab != 0);
            followText.setTextColor(Color.parseColor(selectedTab == 0 ? "#ffffff" : "#b9b9b9"));
            followText.getPaint().setFakeBoldText(selectedTab == 0);
            
            hotTab.setEnabled(1 != selectedTab);
            hotText.setTextColor(Color.parseColor(1 == selectedTab ? "#ffffff" : "#b9b9b9"));
            hotText.getPaint().setFakeBoldText(1 == selectedTab);

            channelTab.setEnabled(3 != selectedTab);
            // The channel label is refreshed on every switch, which also covers a name changed in
            // onActivityResult.
            channelText.setText(channel.name);
            channelText.setTextColor(Color.parseColor(3 == selectedTab ? "#ffffff" : "#b9b9b9"));
            channelText.getPaint().setFakeBoldText(3 == selectedTab);
        }
    }

    /**
     * Works on whichever child is visible, not only the channel tab, as long as it is a
     * PlayListFragment.
     */
    public void refreshChannelTab() {
        if (currentFragment != null && currentFragment instanceof PlayListFragment) {
            ((PlayListFragment) currentFragment).refreshCurrentItem();
        }
    }

    private void registerHomeReceiver() {
        IntentFilter filter = new IntentFilter();
        // Priority orders this receiver among others only for ordered broadcasts.
        filter.setPriority(1000);
        filter.addAction(BroadcastActions.getHomeNewMsgAction(getActivity()));
        filter.addAction(BroadcastActions.getFollowTabNewMsgAction(getActivity()));
        getContext().registerReceiver(receiver, filter);
    }

    private void unregisterHomeReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored here, so repeated stops are harmless.
        try {
            getContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException ie) {
        }
    }

    private void updateFollowDot() {
        int visibility = PrefsHelper.getSessionPrefs(getActivity())
                .getBoolean("msg_has_new_follow_tab", false) ? View
                .VISIBLE : View.GONE;
        followNewDot.setVisibility(visibility);
    }

    private void clearFollowDot() {
        followNewDot.setVisibility(View.GONE);
        // Clearing the stored flag keeps updateFollowDot from showing the dot again until a new
        // broadcast follows a new flag.
        PrefsHelper.getSessionEditor(getActivity()).putBoolean(
                "msg_has_new_follow_tab", false).apply();
    }

    private class HomeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions are resolved through the received context, matching the filter built in
            // registerHomeReceiver.
            if (BroadcastActions.getHomeNewMsgAction(context).equals(intent.getAction())) { //新消息
                updateMsgCount();
            } else if (BroadcastActions.getFollowTabNewMsgAction(context).equals(intent.getAction())) {
                updateFollowDot();
            }
        }
        
    }

    /**
     * Receives 0, 1 or 3 each time the visible child actually changes.
     */
    public interface OnTabChangeListener {
        void onTabChanged(int newTab);
    }

}
