/*
 * Shows a member's profile screen with a collapsing header, follow and friend controls, and two
 * pages of UserSnapGridFragment. onViewCreated binds the views and click handlers, then calls
 * applyIntentTabAndRefresh, which may pick the starting page from the host activity's intent and
 * starts loadUserInfo. The success callback of loadUserInfo stores the result in userInfo, and
 * that field is the shared state most handlers need: the click handlers that read it do nothing
 * while it is null. toggleFollow and toggleFriend change userInfo and the UI first and then post
 * the change without reading the reply. An app bar offset listener keeps isCollapsed current, and
 * that flag decides whether the title bar follow button and pull-to-refresh are active.
 */
package com.zallevex.snap.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zallevex.snap.ImageLoader;
import com.zallevex.snap.R;
import com.zallevex.snap.activity.AvatarReviewActivity;
import com.zallevex.snap.activity.BaseActivity;
import com.zallevex.snap.activity.EditProfileActivity;
import com.zallevex.snap.activity.FreshActivity;
import com.zallevex.snap.activity.FriendBActivity;
import com.zallevex.snap.activity.MainActivity;
import com.zallevex.snap.activity.ReportActivity;
import com.zallevex.snap.activity.SettingActivity;
import com.zallevex.snap.activity.UserListActivity;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.dialog.InfoDialog;
import com.zallevex.snap.model.UserDataResponse;
import com.zallevex.snap.model.UserInfo;
import com.zallevex.snap.model.UserVestResponse;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.prefs.UserStorage;
import com.zallevex.snap.util.ColorUtils;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.VerifiedTagSpans;
import com.zallevex.snap.widget.AppBarStateListener;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import ui.statusbar.StatusBarUtils;

/**
 * The hosting activity must implement UserDetailListener, or onAttach throws. When the fragment is
 * placed as a non-main tab, the activity must also extend BaseActivity, because onViewCreated
 * casts it to set the action bar.
 */
public class UserDetailFragment extends Fragment {
    /**
     * Id of the member whose profile is shown, read from the arguments in onCreate. It forms the
     * request paths and is posted as member_id by the follow, friend and report actions.
     */
    private String memberId;
    /**
     * True when memberId matches the stored id of the logged-in member. It switches the header
     * between edit controls and follow controls, and it gates the settings and access logic.
     */
    private boolean isSelf;
    /**
     * When true, the pager uses the child fragment manager and the back button is hidden.
     */
    private boolean isMainTab;
    private UserInfo userInfo;

    /**
     * Kept current by the app bar listener. loadUserInfo reads it so that the title bar follow
     * button only appears while the header is collapsed.
     */
    private boolean isCollapsed = false;
    /**
     * Index of the selected pager page, updated by the page change listener.
     */
    private int currentPage = 0;
    /**
     * Once true, later loads no longer move the pager. It is set either by an intent tab extra or
     * by the first successful load.
     */
    private boolean initialTabApplied = false;
    private boolean isLollipop;

    /**
     * The attached activity, cast in onAttach and cleared in onDetach.
     */
    private UserDetailListener listener;

    /*
     *        The main interface
     */
    private CustomSwipeRefreshLayout refreshLayout;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;

    // Title bar
    private View titleBar;
    private ImageButton backBtn;
    private TextView titleText;
    private Button followTitleBtn;
    private Button topicFlowBtn;
    private Button freshFlowBtn;

    private View headView;
    // Head info
    private ImageView headBackground;
    private ImageView avatarView;
    private ImageView sexView;
    private TextView friendLabel, nameView;
    private TextView titleView;
    private TextView signatureView;

    private LinearLayout followLayout;
    private TextView followCountView;
    private LinearLayout fanLayout;
    private TextView fanCountView;
    private TextView likeCountView;

    private Button editBtn;
    private ImageButton addFriendBtn;
    private Button followBtn;
    private ImageButton moreBtn;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Its length sets the page count (2). The labels shown on the tabs are replaced with live
     * counts after each load.
     */
    private String[] tabTitles = {"作品 0", "我的视频 0"};
    private ProfilePagerAdapter pagerAdapter;


    /**
     * Stores the id and the main-tab flag in the arguments Bundle, so they survive recreation.
     * onCreate reads them back under the same keys.
     */
    public static UserDetailFragment newInstance(String memberId, boolean isMainTab) {
        UserDetailFragment fragment = new UserDetailFragment();
        Bundle args = new Bundle();
        args.putString("member_id", memberId);
        args.putBoolean("is_main_tab", isMainTab);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        if (getArguments() != null) {
            memberId = getArguments().getString("member_id");
            isMainTab = getArguments().getBoolean("is_main_tab");

            // memberId is dereferenced here, so callers of newInstance must pass a non-null id.
            isSelf = memberId.equals(UserStorage.getMemberId(getActivity()));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_user_details, container, false);

        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        appBarLayout = (AppBarLayout) view.findViewById(R.id.appBarLayout);
        // When expanded, the title text and title follow button are hidden and refresh is enabled.
        // When collapsed, the title shows, the follow button shows only for other members, and
        // refresh is disabled. At any in-between offset refresh is also disabled, so
        // pull-to-refresh works only with the header fully expanded.
        appBarLayout.addOnOffsetChangedListener(new AppBarStateListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, OffsetState state) {
                if (state == OffsetState.EXPANDED) {
                    isCollapsed = false;

                    titleText.setVisibility(View.INVISIBLE);
                    followTitleBtn.setVisibility(View.INVISIBLE);

                    // Expanded is the only state that turns refresh back on.
                    refreshLayout.setEnabled(true);
                } else if (state == OffsetState.COLLAPSED) {
                    isCollapsed = true;

                    titleText.setVisibility(View.VISIBLE);
                    followTitleBtn.setVisibility(!isSelf ? View.VISIBLE : View.INVISIBLE);

                    refreshLayout.setEnabled(false);
                } else {
                    isCollapsed = false;

                    refreshLayout.setEnabled(false);
                }
            }
        });
        collapsingToolbar = (CollapsingToolbarLayout) view.findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbar.setContentScrimResource(R.color.colorTitleBg);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((BaseActivity) getActivity()).setSupportActionBar(toolbar);

        titleBar = view.findViewById(R.id.title_bar);
        backBtn = (ImageButton) view.findViewById(R.id.back_btn);
        titleText = (TextView) view.findViewById(R.id.title_title);
        followTitleBtn = (Button) view.findViewById(R.id.title_follow_btn);
        topicFlowBtn = (Button) view.findViewById(R.id.topic_flow);
        freshFlowBtn = (Button) view.findViewById(R.id.fresh_flow);

        headView = view.findViewById(R.id.head);
        headBackground = (ImageView) view.findViewById(R.id.head_back);
        avatarView = (ImageView) view.findViewById(R.id.avatar);
        sexView = (ImageView) view.findViewById(R.id.sex);
        friendLabel = (TextView) view.findViewById(R.id.friend_label);
        nameView = (TextView) view.findViewById(R.id.name);
        titleView = (TextView) view.findViewById(R.id.title);
        signatureView = (TextView) view.findViewById(R.id.signature);
        followLayout = (LinearLayout) view.findViewById(R.id.follow);
        followCountView = (TextView) view.findViewById(R.id.follow_count);
        fanLayout = (LinearLayout) view.findViewById(R.id.fan);
        fanCountView = (TextView) view.findViewById(R.id.fan_count);
        likeCountView = (TextView) view.findViewById(R.id.like_count);
        editBtn = (Button) view.findViewById(R.id.edit_btn);
        addFriendBtn = (ImageButton) view.findViewById(R.id.add_friend);
        followBtn = (Button) view.findViewById(R.id.follow_btn);
        moreBtn = (ImageButton) view.findViewById(R.id.more_btn);

        // A pull-to-refresh reloads the whole profile, and loadUserInfo stops the spinner when the
        // request ends.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUserInfo();
            }
        });

        // One listener serves both the header follow button and the title bar follow button, so
        // both toggle the same userInfo state. Taps are ignored until the profile has loaded.
        View.OnClickListener followBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userInfo != null) {
                    toggleFollow();
                }
            }
        };
        followTitleBtn.setOnClickListener(followBtnClickListener);
        followBtn.setOnClickListener(followBtnClickListener);


        // Both flow shortcuts start hidden. loadUserInfo shows them only on the member's own
        // profile when judge equals 1.
        topicFlowBtn.setVisibility(View.GONE);
        freshFlowBtn.setVisibility(View.GONE);
        topicFlowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FreshActivity.class)
                        .putExtra("TAB", "topic"));
            }
        });
        freshFlowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), FreshActivity.class)
                        .putExtra("TAB", "fresh"));
            }
        });

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userInfo != null) {
                    Intent modifyIntent = new Intent(getActivity(), EditProfileActivity.class);
                    modifyIntent.putExtra("AVATAR", userInfo.avatar);
                    modifyIntent.putExtra("REALNAME", userInfo.name);
                    modifyIntent.putExtra("GENDER", userInfo.gender);
                    modifyIntent.putExtra("SIGNATURE", userInfo.signature);
                    // Request code 1 is the one onActivityResult checks in order to apply the
                    // edited fields.
                    startActivityForResult(modifyIntent, 1);
                }
            }
        });
        addFriendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), FriendBActivity.class));
            }
        });
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userInfo != null) {
                    // The access flag comes from the session prefs that loadUserInfo writes for
                    // the member's own profile. Before any such load it defaults to 0.
                    boolean hasAccess = PrefsHelper.getSessionPrefs(getActivity()).getInt("judge", 0) == 1;

                    // On their own profile, members without access go straight to settings.
                    // Everyone else gets the popup menu.
                    if (isSelf && !hasAccess) {
                        openSettings();
                    } else {
                        PopupMenu popupMenu = new PopupMenu(getActivity(), moreBtn);
                        popupMenu.inflate(R.menu.user_detail);

                        // Items are addressed by index, so the order in the user_detail menu
                        // resource must match. Item 0 is always hidden, item 1 is shown for other
                        // members, item 2 for access holders, and item 3 on the member's own
                        // profile. For example, an access holder viewing someone else sees items 1
                        // and 2.
                        popupMenu.getMenu().getItem(0).setVisible(false);
                        popupMenu.getMenu().getItem(0).setEnabled(false);

                        popupMenu.getMenu().getItem(1).setVisible(!isSelf);
                        popupMenu.getMenu().getItem(1).setEnabled(!isSelf);

                        popupMenu.getMenu().getItem(2).setVisible(hasAccess);
                        popupMenu.getMenu().getItem(2).setEnabled(hasAccess);

                        popupMenu.getMenu().getItem(3).setVisible(isSelf);
                        popupMenu.getMenu().getItem(3).setEnabled(isSelf);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // Items are matched by id, not by index. The cancel item only
                                // consumes the click, so the menu simply closes.
                                if (menuItem.getItemId() == R.id.cancel_friend) {
                                    toggleFriend();
                                    return true;
                                } else if (menuItem.getItemId() == R.id.report_user) {
                                    openReport();
                                    return true;
                                } else if (menuItem.getItemId() == R.id.user_info) {
                                    showUserInfoDialog();
                                    return true;
                                } else if (menuItem.getItemId() == R.id.settings) {
                                    openSettings();
                                    return true;
                                } else if (menuItem.getItemId() == R.id.cancel) {
                                    return true;
                                }

                                return false;
                            }
                        });

                        popupMenu.show();
                    }
                }
            }
        });
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userInfo != null) {
                    // On the member's own profile an avatar tap opens the same editor as the edit
                    // button. For other members it opens a view of their avatar.
                    if (isSelf) {
                        Intent modifyIntent = new Intent(getActivity(), EditProfileActivity.class);
                        modifyIntent.putExtra("AVATAR", userInfo.avatar);
                        modifyIntent.putExtra("REALNAME", userInfo.name);
                        modifyIntent.putExtra("GENDER", userInfo.gender);
                        modifyIntent.putExtra("SIGNATURE", userInfo.signature);
                        startActivityForResult(modifyIntent, 1);
                    } else {
                        Intent avatarIntent = new Intent(getActivity(), AvatarReviewActivity.class);
                        avatarIntent.putExtra("avatar_url", userInfo.avatar);
                        startActivity(avatarIntent);
                    }

                }
            }
        });
        View.OnClickListener followsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userInfo != null) {
                    // isFans false opens the list of members this user follows, and the fans
                    // handler below passes true for followers.
                    startActivity(new Intent(getActivity(), UserListActivity.class)
                            .putExtra("id", userInfo.id)
                            .putExtra("isFans", false));
                }
            }
        };
        followLayout.setOnClickListener(followsClickListener);
        View.OnClickListener fansClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userInfo != null) {
                    startActivity(new Intent(getActivity(), UserListActivity.class)
                            .putExtra("id", userInfo.id)
                            .putExtra("isFans", true));
                }
            }
        };
        fanLayout.setOnClickListener(fansClickListener);

        tabLayout = (TabLayout) view.findViewById(R.id.tab);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        // On the main tab the pager's pages are owned by this fragment's child manager. Otherwise
        // they go to the manager that holds this fragment.
        viewPager.setAdapter(pagerAdapter = new ProfilePagerAdapter(
                isMainTab ? getChildFragmentManager() : getFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // setupWithViewPager builds the tabs from the adapter's count. The tabs and pages stay
        // hidden until loadUserInfo has data.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        titleText.setText("");
        // The header stays invisible until a load succeeds with a user.
        headView.setVisibility(View.INVISIBLE);
        // The back button appears only when the profile is shown standalone, where it finishes the
        // activity.
        backBtn.setVisibility(!isMainTab ? View.VISIBLE : View.INVISIBLE);
        followTitleBtn.setVisibility(View.INVISIBLE);

        // Draws the bar area with a transparent color. onHiddenChanged repeats this when the
        // fragment is shown again.
        StatusBarUtils.applyColor(getActivity(), appBarLayout, collapsingToolbar, toolbar,
                ColorUtils.getColor(getActivity(), android.R.color.transparent));

        // Runs last, because it needs viewPager and refreshLayout to be bound.
        applyIntentTabAndRefresh();
    }


    /**
     * Public so the host can call it again. If the host intent carries publishTypeExtra, "1"
     * selects page 1 and any other value selects page 0. Then initialTabApplied is set, so the
     * load that follows does not override that choice.
     */
    public void applyIntentTabAndRefresh() {
        Intent intent = getActivity().getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle != null && bundle.containsKey(MainActivity.publishTypeExtra)) {
            String tabType = intent.getStringExtra(MainActivity.publishTypeExtra);
            if ("1".equals(tabType)) {
                viewPager.setCurrentItem(1);
            } else {
                viewPager.setCurrentItem(0);
            }

            bundle.clear();
            initialTabApplied = true;
        }

        // A new load starts only when none is in progress, so repeated calls while a request is
        // pending do not stack requests.
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
            loadUserInfo();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the editor (request code 1) is handled. The edited values
        // are read from the session prefs, falling back to an empty string or 0 for any key that
        // is missing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                SharedPreferences prefs = PrefsHelper.getSessionPrefs(getActivity());

                userInfo.avatar = prefs.getString("avatar", "");
                userInfo.name = prefs.getString("realname", "");
                userInfo.gender = prefs.getInt("gender", 0);
                userInfo.signature = prefs.getString("signature", "");

                updateAvatarAndBackground(getActivity());
                // Gender 1 and 2 select image levels 1 and 2 of the sex icon, and any other value
                // hides it.
                if (userInfo.gender == 1) {
                    sexView.setImageLevel(1);
                    sexView.setVisibility(View.VISIBLE);
                } else if (userInfo.gender == 2) {
                    sexView.setImageLevel(2);
                    sexView.setVisibility(View.VISIBLE);
                } else {
                    sexView.setVisibility(View.GONE);
                }

                nameView.setText(userInfo.name);
                // An empty signature falls back to a fixed placeholder sentence before it is
                // normalized.
                signatureView.setText(TextHelper.normalizeText(!TextHelper.isEmpty(userInfo.signature) ?
                        userInfo.signature : "本宝宝还没想到能亮瞎你的签名"));
            }
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Reapplies the transparent bar color each time the fragment becomes visible again.
        if (!hidden) {
            StatusBarUtils.applyColor(getActivity(), appBarLayout, collapsingToolbar, toolbar,
                    ColorUtils.getColor(getActivity(), android.R.color.transparent));
        }
    }


    /**
     * GETs member/<memberId>. On success it fills the whole header, the counts, the button
     * visibility and the tab labels. Both outcomes stop the refresh spinner.
     */
    private void loadUserInfo() {
        ApiClient.get(getActivity(), UrlBuilder.build(getActivity(), String.format("member/%s", memberId)),
                new ApiClient.ApiCallback<UserDataResponse>(UserDataResponse.class) {
                    @Override
                    public void onSuccess(Context context, UserDataResponse result) {
                        // If the response holds no user, the header stays as it was and only the
                        // spinner is stopped.
                        userInfo = result.data.user;
                        if (userInfo != null) {
                            titleText.setText(userInfo.name);

                            // judge is cached only for the member's own profile. That cached value
                            // is what the more button checks later.
                            if (isSelf) {
                                PrefsHelper.getSessionEditor(context)
                                        .putInt("judge", userInfo.judge)
                                        .apply();
                            }

                            // The two flow shortcuts need both isSelf and judge equal to 1.
                            topicFlowBtn.setVisibility(isSelf && userInfo.judge == 1 ? View.VISIBLE : View.GONE);
                            freshFlowBtn.setVisibility(isSelf && userInfo.judge == 1 ? View.VISIBLE : View.GONE);

                            // Fill in follow button status
                            updateFollowButtons();

                            // Avatar and background
                            updateAvatarAndBackground(context);

                            if (userInfo.gender == 1) {
                                sexView.setImageLevel(1);
                                sexView.setVisibility(View.VISIBLE);
                            } else if (userInfo.gender == 2) {
                                sexView.setImageLevel(2);
                                sexView.setVisibility(View.VISIBLE);
                            } else {
                                sexView.setVisibility(View.GONE);
                            }

                            // Hide friend label
                            friendLabel.setVisibility(View.GONE);

                            nameView.setText(userInfo.name);
                            if (TextHelper.isEmpty(userInfo.verifyInfo)) {
                                titleView.setText("");
                                titleView.setVisibility(View.GONE);
                            } else {
                                titleView.setText(VerifiedTagSpans.buildVerifiedName(getActivity(), titleView, userInfo.verifyInfo));
                                titleView.setVisibility(View.VISIBLE);
                            }
                            signatureView.setText(TextHelper.normalizeText(!TextHelper.isEmpty(userInfo.signature) ?
                                    userInfo.signature : "本宝宝还没想到能亮瞎你的签名"));
                            // Appending "" turns each count into text, so a count of 12 shows as
                            // "12".
                            followCountView.setText(userInfo.followCount + "");
                            fanCountView.setText(userInfo.fanCount + "");
                            likeCountView.setText(userInfo.likeCount + "");

                            // The title bar button shows only for other members while the header
                            // is collapsed, matching the rule in the app bar listener.
                            followTitleBtn.setVisibility(!isSelf && isCollapsed ? View.VISIBLE : View.INVISIBLE);
                            followBtn.setVisibility(!isSelf ? View.VISIBLE : View.INVISIBLE);

                            editBtn.setVisibility(isSelf ? View.VISIBLE : View.INVISIBLE);
                            addFriendBtn.setVisibility(isSelf ? View.VISIBLE : View.INVISIBLE);

                            tabLayout.setVisibility(View.VISIBLE);
                            viewPager.setVisibility(View.VISIBLE);

                            // Clearing the adapter's refresh marks makes each page report
                            // POSITION_NONE once, so both grids are rebuilt with every load.
                            pagerAdapter.notifyDataSetChanged();
                            // Tab labels carry the counts. For example, snapCount 3 gives "作品 3"
                            // and videoCount 0 gives "我的视频 0".
                            tabLayout.getTabAt(0).setText("作品 " + userInfo.snapCount);
                            tabLayout.getTabAt(1).setText("我的视频 " + userInfo.videoCount);

                            // On a first load without an intent tab, page 0 is chosen if snapCount
                            // is above 0, otherwise page 1 if videoCount is above 0, otherwise the
                            // page is left unchanged. For example, 0 snaps and 5 videos select
                            // page 1.
                            if (!initialTabApplied) {
                                if (userInfo.snapCount > 0) {
                                    viewPager.setCurrentItem(0);
                                } else if (userInfo.videoCount > 0) {
                                    viewPager.setCurrentItem(1);
                                }

                                initialTabApplied = true;
                            }

                            headView.setVisibility(View.VISIBLE);
                        }

                        // The spinner stops on any successful response, whether or not it held a
                        // user.
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(Context context, ApiClient.ApiError error) {
                        // After the base class's failure handling, the spinner is stopped so the
                        // user can pull to refresh again.
                        super.onFailure(context, error);

                        refreshLayout.setRefreshing(false);
                    }
                });
    }


    /**
     * Loads the same avatar URL twice. The first load goes into the avatar view, with a
     * placeholder while loading. The second goes into a custom target that sets the image as the
     * header background, and if it fails, the default avatar error drawable becomes the background
     * instead.
     */
    private void updateAvatarAndBackground(Context context) {
        ImageLoader.with(context).load(userInfo.avatar)
                .placeholder(R.drawable.image_default)
                .error(R.drawable.default_avatar)
                .into(avatarView);
        ImageLoader.with(context).load(userInfo.avatar).error(R.drawable.default_avatar)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        ViewCompat.setBackground(headView, resource);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable drawable) {
                        ViewCompat.setBackground(headView, drawable);
                    }
                });
    }


    /**
     * Flips the follow state: followed above 0 selects the cancel path, anything else selects
     * follow. The buttons are redrawn before the request is sent. The post passes no callback, so
     * the server reply is not examined.
     */
    private void toggleFollow() {
        String action;
        if (userInfo.followed > 0) {
            // Turn off
            action = "relationship/cancel";
            userInfo.followed = 0;
        } else {
            // Turn on
            action = "relationship/follow";
            userInfo.followed = 1;
        }
        updateFollowButtons();

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<String, String>("member_id", memberId));
        ApiClient.post(getActivity(), UrlBuilder.build(getActivity(), action), params, null);
    }

    /**
     * Works the same way as toggleFollow, but for the friend relation. The friend label is shown
     * while friendStatus is above 0.
     */
    private void toggleFriend() {
        String action;
        if (userInfo.friendStatus > 0) {
            // Turn off
            action = "friend/cancel";
            userInfo.friendStatus = 0;
        } else {
            // Turn on
            action = "friend/build";
            userInfo.friendStatus = 1;
        }
        friendLabel.setVisibility(userInfo.friendStatus > 0 ? View.VISIBLE : View.GONE);
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<String, String>("member_id", memberId));
        ApiClient.post(getActivity(), UrlBuilder.build(getActivity(), action), params, null);
    }

    private void openSettings() {
        startActivity(new Intent(getActivity(), SettingActivity.class));
    }

    /**
     * Type 1 marks the report as being about a member, identified by typeId.
     */
    private void openReport() {
        Intent reportIntent = new Intent(getActivity(), ReportActivity.class);
        reportIntent.putExtra("type", 1);
        reportIntent.putExtra("typeId", memberId);
        startActivity(reportIntent);
    }

    /**
     * GETs member/info/<memberId> and builds an HTML-style message from the result, using <br/>
     * for line breaks. It always includes the phone number. If source account data is present, it
     * adds that account's name, id and fan count, plus a link when an index URL is set. The
     * message is shown in an InfoDialog.
     */
    private void showUserInfoDialog() {
        ApiClient.get(getActivity(), UrlBuilder.build(getActivity(), String.format("member/info/%s", memberId)),
                new ApiClient.ApiCallback<UserVestResponse>(UserVestResponse.class) {
                    @Override
                    public void onSuccess(Context context, UserVestResponse result) {
                        StringBuilder messageBuilder = new StringBuilder();

                        messageBuilder.append("手机号：").append(result.data.user.phone).append("<br/><br/>");
                        if (result.data.vest != null) {
                            String typeTitle = "";
                            // Maps platform codes "0" to "4" to display labels. Any other code
                            // leaves the label empty.
                            if ("0".equals(result.data.vest.platform)) {
                                typeTitle = "抖音";
                            } else if ("1".equals(result.data.vest.platform)) {
                                typeTitle = "火山";
                            } else if ("2".equals(result.data.vest.platform)) {
                                typeTitle = "快手";
                            } else if ("3".equals(result.data.vest.platform)) {
                                typeTitle = "muse";
                            } else if ("4".equals(result.data.vest.platform)) {
                                typeTitle = "美拍";
                            }
                            messageBuilder.append("来源：").append(typeTitle).append("<br/>");

                            messageBuilder.append("昵称：").append(result.data.vest.thirdName).append("<br/>");
                            messageBuilder.append("ID号：").append(result.data.vest.thirdId).append("<br/>");
                            messageBuilder.append("粉丝：").append(result.data.vest.fans).append("<br/><br/>");
                            if (!TextHelper.isEmpty(result.data.vest.index)) {
                                messageBuilder.append("<a href=\"")
                                        .append(result.data.vest.index)
                                        .append("\">查看个人主页</a>");
                            }
                        }

                        InfoDialog.newInstance(messageBuilder.toString())
                                .show(getChildFragmentManager(), "info");
                    }
                });
    }

    /**
     * followed above 0 gives both buttons the muted background and grey text, reading "互相关注" when
     * followedBy is also above 0 and "已关注" otherwise. Any other value gives the highlighted "+关注"
     * style.
     */
    private void updateFollowButtons() {
        if (userInfo.followed > 0) {
            followTitleBtn.setBackgroundResource(R.drawable.user_details_follow_btn_bg_off);
            followBtn.setBackgroundResource(R.drawable.user_details_follow_btn_bg_off);
            followTitleBtn.setTextColor(Color.parseColor("#8a8b91"));
            followBtn.setTextColor(Color.parseColor("#8a8b91"));
            followTitleBtn.setText(userInfo.followedBy > 0 ? "互相关注" : "已关注");
            followBtn.setText(userInfo.followedBy > 0 ? "互相关注" : "已关注");
        } else {
            followTitleBtn.setBackgroundResource(R.drawable.user_details_follow_btn_bg_on);
            followBtn.setBackgroundResource(R.drawable.user_details_follow_btn_bg_on);
            followTitleBtn.setTextColor(Color.parseColor("#ffffff"));
            followBtn.setTextColor(Color.parseColor("#ffffff"));
            followTitleBtn.setText("+关注");
            followBtn.setText("+关注");
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context must implement UserDetailListener, otherwise attaching throws a
        // RuntimeException.
        if (context instanceof UserDetailListener) {
            listener = (UserDetailListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * instantiateItem returns the page already attached at a position or creates one. Both
     * positions are cast to UserSnapGridFragment, so the adapter must only produce that type.
     */
    public void refreshTabFragments() {
        if (pagerAdapter != null) {
            UserSnapGridFragment fragment = (UserSnapGridFragment) pagerAdapter.instantiateItem(viewPager, 0);
            fragment.dismissAddTopicHint();

            fragment = (UserSnapGridFragment) pagerAdapter.instantiateItem(viewPager, 1);
            fragment.dismissAddTopicHint();
        }
    }


    /**
     * Sets the host activity's result to the loaded user. Before any successful load it sets
     * nothing.
     */
    public void returnUserResult() {
        if (userInfo != null) {
            getActivity().setResult(Activity.RESULT_OK,
                    new Intent().putExtra("user", userInfo));
        }
    }


    /**
     * Remembers the fragment it creates for each position. needsRefresh makes getItemPosition
     * return POSITION_NONE once per page after every notifyDataSetChanged, and POSITION_UNCHANGED
     * after that.
     */
    private class ProfilePagerAdapter extends FragmentStatePagerAdapter {
        private SparseArray<Fragment> fragments = new SparseArray<>();
        private SparseArray<Boolean> needsRefresh = new SparseArray<>();


        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            // The grid receives position + 1, so page 0 gets 1 and page 1 gets 2.
            Fragment fragment = UserSnapGridFragment.newInstance(memberId, position + 1);
            fragments.put(position, fragment);

            return fragment;
        }


        @Override
        public int getItemPosition(Object object) {
            // indexOfValue returns an index in the array. Since the keys put in are 0 and 1, that
            // index lines up with the page position.
            int position = fragments.indexOfValue((Fragment) object);

            // A missing entry defaults to true, so the first query after a clear reports
            // POSITION_NONE and marks the page false. Later queries then report
            // POSITION_UNCHANGED.
            boolean shouldRefresh = needsRefresh.get(position, true);
            if (shouldRefresh) {
                needsRefresh.put(position, false);
                return PagerAdapter.POSITION_NONE;
            } else {
                return PagerAdapter.POSITION_UNCHANGED;
            }
        }


        @Override
        public void notifyDataSetChanged() {
            // The marks are cleared before super runs, because super is what triggers the
            // getItemPosition calls.
            needsRefresh.clear();
            super.notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            // The page count follows tabTitles, which gives two pages.
            return tabTitles.length;
        }
    }


    /**
     * Declares no methods. It only marks which activities may host this fragment, as checked in
     * onAttach.
     */
    public interface UserDetailListener {
    }
}
