/*
 * Shows one theme, passed in as a parcelable topic extra. The title is the theme's name, a
 * single-page pager holds a TopicDetailFragment for the theme id, and a row shows up to five
 * avatars from the theme's leaderboard. The avatars are fetched on start and again whenever the
 * fragment asks for a refresh through TopicRefreshListener. The leaderboard screen opens only
 * after that fetch has produced at least one user.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.fragment.TopicDetailFragment;
import com.zallevex.snap.model.Channel;
import com.zallevex.snap.model.UserInfo;
import com.zallevex.snap.model.UserListResponse;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.widget.CircularImageView;
import ui.statusbar.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TopicDetailsActivity extends BaseActivity implements TopicDetailFragment.TopicRefreshListener {

    private Channel topic;
    private TextView titleView;
    private ViewPager pager;
    private FragmentPagerAdapter pagerAdapter;
    private LinearLayout avatarContainer;
    private List<UserInfo> topics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topic = getIntent().getParcelableExtra("topic");
        // With no theme there is nothing to show, so the screen toasts and finishes before
        // inflating the layout; the return keeps the rest of onCreate from dereferencing a null
        // topic.
        if (topic == null) {
            ToastHelper.showShortToast(context, "什么主题？");
            finish();
            return;
        }
        setContentView(R.layout.activity_topic_details);

        titleView = findViewById(R.id.title);
        pager = findViewById(R.id.pager);
        pagerAdapter = new TopicPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        avatarContainer = findViewById(R.id.avatar_ll);
        avatarContainer.removeAllViews();
        findViewById(R.id.top_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // topics holds the loaded avatar users, so taps before the first successful load,
                // or on a theme with an empty board, open nothing.
                if (topics != null && topics.size() > 0) {
                    startActivity(new Intent(context, TopListActivity.class)
                            .putExtra("id", topic.id)
                            .putExtra("title", String.format("%s-人气榜", topic.name))
                            .putExtra("is_tag", false));
                }
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView.setText(topic.name);

        StatusBarUtils.setStatusBarColor(context, Color.parseColor("#1c1d28"));

        loadTopAvatars();

    }

    private void loadTopAvatars() {
        // For a theme with id 42 this requests "themes/board/42?limit=5"; Locale.US keeps the
        // number in ASCII digits whatever the device locale.
        String url = UrlBuilder.build(context, String.format(Locale.US, "themes/board/%s?limit=%d", topic.id, 5));
        ApiClient.request(context, url, new ApiClient.ApiCallback<UserListResponse>(UserListResponse.class) {
            @Override
            public void onSuccess(Context context, UserListResponse response) {
                List<UserInfo> users = response.data;
                if (topics == null) {
                    topics = new ArrayList<>();
                }
                // A missing data field becomes an empty list, which leaves the avatar row empty
                // and the leaderboard button inert.
                topics = users == null ? new ArrayList<UserInfo>() : users;

                // Clearing first keeps repeated loads, such as refreshes from the fragment, from
                // stacking extra avatars onto the row.
                avatarContainer.removeAllViews();
                // Sizes are given in dp and converted to pixels for the device: 40dp avatars with
                // a 5dp right margin, centered vertically in the row.
                int avatarSize = DensityUtils.dp2px(context, 40);
                int avatarMargin = DensityUtils.dp2px(context, 5);
                for (UserInfo user : topics) {
                    CircularImageView imageView = new CircularImageView(context);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
                    layoutParams.gravity = Gravity.CENTER_VERTICAL;
                    layoutParams.rightMargin = avatarMargin;
                    imageView.setLayoutParams(layoutParams);
                    ImageLoader.loadAvatar(context, user.avatar, imageView);
                    avatarContainer.addView(imageView);
                }
            }
        });
    }

    @Override
    public void onRefreshRequested() {
        loadTopAvatars();
    }

    private class TopicPagerAdapter extends FragmentPagerAdapter {

        public TopicPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return TopicDetailFragment.newInstance(topic.id);
        }

        @Override
        public int getCount() {
            // There is only one page, so getItem ignores position and always builds the fragment
            // for this theme.
            return 1;
        }
    }
}
