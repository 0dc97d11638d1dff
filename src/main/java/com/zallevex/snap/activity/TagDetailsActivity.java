/*
 * Shows one tag passed in the launching intent: its title, a description with an expand toggle, an
 * optional advert cover, a row of leaderboard avatars and two pages of tagged clips. onCreate
 * reads the tag and wires every button. It then starts two independent requests, loadAdvert and
 * loadBoardUsers, whose callbacks fill the advert field and the boardUsers list that click
 * handlers read later. Sharing goes through a bottom menu dialog that calls back onItemClick,
 * which posts to WeChat or to QQ. The QQ path lazily builds a Tencent instance that
 * onActivityResult feeds and onDestroy releases.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.dialog.BottomMenuDialog;
import com.zallevex.snap.fragment.TagDetailFragment;
import com.zallevex.snap.model.Advert;
import com.zallevex.snap.model.AdvertResponse;
import com.zallevex.snap.model.Tag;
import com.zallevex.snap.model.UserInfo;
import com.zallevex.snap.model.UserListResponse;
import com.zallevex.snap.prefs.AppConfig;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.LinkTouchListener;
import com.zallevex.snap.util.MentionUtils;
import com.zallevex.snap.util.QqShareHelper;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.VerifiedTagSpans;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.wxapi.WeChatHelper;
import com.zallevex.snap.widget.CircularImageView;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ui.statusbar.StatusBarUtils;

/**
 * Registered as the bottom menu's listener, so the share dialog reports the chosen item through
 * onItemClick.
 */
public class TagDetailsActivity extends BaseActivity implements BottomMenuDialog.OnMenuItemClickListener {
    /**
     * When the intent carries no tag, onCreate finishes before any view is set up, so every later
     * handler can dereference this field.
     */
    private Tag tag;
    /**
     * Set from the is_challenging extra; it only decides whether the invite tip banner may appear.
     */
    private boolean challenging;
    /** 广告 */
    private Advert advert;

    private TextView titleView;
    /** 自定义广告封面展示 */
    private ImageView avatarView;
    private TextView descView;
    private Button expandButton;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    private LinearLayout avatarLayout;
    /**
     * Null until the board request succeeds, and never null after that; the top list button does
     * nothing while it is null or empty.
     */
    private List<UserInfo> boardUsers;
    private View inviteTipsView;

    /**
     * Created on the first QQ share by getTencent and released in onDestroy.
     */
    public Tencent tencentApi;
    /**
     * Receives QQ share results, both from the share call and through onActivityResult; only an
     * error gives visible feedback.
     */
    private IUiListener shareListener = new IUiListener(){

        @Override
        public void onComplete(Object arg0) {
        }

        @Override
        public void onError(UiError arg0) {
            ToastHelper.showShortToast(context, "onError");
        }

        @Override
        public void onCancel() {
        }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = getIntent().getParcelableExtra("tag");
        challenging = getIntent().getBooleanExtra("is_challenging", false);
        // Stop early so nothing below runs with a null tag.
        if (tag == null) {
            ToastHelper.showShortToast(context, "什么挑战？");
            finish();
            return;
        }
        setContentView(R.layout.activity_tag_details);

        inviteTipsView = findViewById(R.id.invite_tips);
        SharedPreferences prefs = PrefsHelper.getNormalPrefs(context);
        // The tip shows only for a challenging launch and only until the user dismisses it; the
        // preference defaults to true, so a first visit sees it.
        inviteTipsView.setVisibility(challenging && prefs.getBoolean("tag_invite_tips", true) ? View.VISIBLE : View.GONE);
        inviteTipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteTipsView.setVisibility(View.GONE);
                SharedPreferences.Editor editor = PrefsHelper.getNormalEditor(context);
                // Storing false keeps the tip hidden on every later visit, across launches.
                editor.putBoolean("tag_invite_tips", false).apply();
            }
        });

        titleView = (TextView) findViewById(R.id.title);
        avatarView = (ImageView) findViewById(R.id.tag_avatar);
        // Hidden until loadAdvert returns an advert that has a cover URL.
        avatarView.setVisibility(View.GONE);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // advert is null until the advert request succeeds, so taps before then do
                // nothing.
                if (advert != null) {
                    Intent intent = null;
                    // kind picks the target: 0 opens another tag page, 1 a topic, 2 plays a single
                    // clip, 3 a user profile, and 4 or 5 a web link. Any other kind, or a kind
                    // whose payload is missing, leaves intent null and the tap is ignored.
                    switch (advert.kind) {
                        case 0:
                            if (advert.tag != null) {
                                intent = new Intent(context, TagDetailsActivity.class)
                                        .putExtra("tag", advert.tag);
                            }
                            break;
                        case 1:
                            if (advert.theme != null) {
                                intent = new Intent(context, TopicDetailsActivity.class)
                                        .putExtra("topic", advert.theme);
                            }
                            break;
                        case 2:
                            if (advert.snap != null) {
                                intent = PlayActivity.buildSingleIntent(context, advert.snap, 0);
                            }
                            break;
                        case 3:
                            if (advert.user != null) {
                                intent = new Intent(context, UserDetailsActivity.class)
                                        .putExtra("id", advert.user.id);
                            }
                            break;
                        case 4:
                        case 5:
                            if (advert.redirectUrl != null && !advert.redirectUrl.isEmpty()) {
                                Uri uri = Uri.parse(advert.redirectUrl);
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                                PackageManager packageManager = context.getPackageManager();
                                // The package manager is queried first so the link opens only if
                                // some activity can handle it; startActivity with an intent that
                                // resolves to nothing throws ActivityNotFoundException.
                                List<ResolveInfo> list = packageManager.queryIntentActivities(browserIntent, 0);
                                if (list.size() > 0) {
                                    intent = browserIntent;
                                }
                            }
                            break;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
        });
        descView = (TextView) findViewById(R.id.tag_desc_tv);
        descView.setOnTouchListener(new LinkTouchListener());
        expandButton = (Button) findViewById(R.id.tag_desc_expand_btn);
        expandButton.setVisibility(View.GONE);

        tabLayout = (TabLayout) findViewById(R.id.tab);
        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new TagPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        avatarLayout = (LinearLayout) findViewById(R.id.avatar_ll);
        // The avatars are added later by the board request's callback.
        avatarLayout.removeAllViews();
        findViewById(R.id.top_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the leaderboard only after the board request has returned at least one
                // user.
                if (boardUsers != null && boardUsers.size() > 0) {
                    startActivity(new Intent(context, TopListActivity.class)
                            .putExtra("id", tag.id)
                            .putExtra("title", String.format("#%s-人气榜", tag.name))
                            .putExtra("is_tag", true));
                }
            }
        });
        findViewById(R.id.publish).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // A tap opens recording with a 15000 ms limit, and a long press with a 60000 ms
                // limit.
                startActivity(new Intent(context, MakeSnapActivity.class).putExtra("duration", 15000L).putExtra("tag_tag", tag));
            }});
        findViewById(R.id.publish).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startActivity(new Intent(context, MakeSnapActivity.class).putExtra("duration", 60000L).putExtra("tag_tag", tag));
                // Returning true consumes the long press, so the plain click handler does not also
                // fire.
                return true;
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BottomMenuDialog dialog = BottomMenuDialog.newInstance(
                        new String[] {"分享给微信好友", "分享给QQ好友", "取消"}, "share_menu");
                dialog.show(getSupportFragmentManager(), "share_menu");
            }
        });

        findViewById(R.id.invite_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, TagInviteActivity.class).putExtra("tag_id", tag.id));
            }
        });

        titleView.setText(VerifiedTagSpans.buildTagLabel(context, titleView, tag.name));
        // A description of only whitespace counts as empty and hides the view.
        if (tag.description != null && !tag.description.trim().isEmpty()) {
            descView.setText(MentionUtils.parseMentions(context, tag.description));
            descView.setVisibility(View.VISIBLE);
            // The delay lets the TextView be laid out first; before layout, getLayout and
            // getLineCount do not reflect the rendered lines.
            descView.postDelayed(new Runnable(){

                @Override
                public void run() {
                    Layout layout = descView.getLayout();
                    int lines = descView.getLineCount();
                    // A non-zero ellipsis count on the last visible line means the text was cut
                    // off, and only then is the expand button shown.
                    if (lines > 0 && layout.getEllipsisCount(lines-1) > 0) {
                        expandButton.setText("展开>");
                        expandButton.setVisibility(View.VISIBLE);
                        expandButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A max line count equal to Integer.MAX_VALUE marks the expanded
                                // state, so a tap sets it to 13 lines; otherwise the tap removes
                                // the limit and relabels the button.
                                if (Integer.MAX_VALUE == descView.getMaxLines()) {
                                    descView.setMaxLines(13);
                                    expandButton.setText("展开>");
                                } else {
                                    descView.setMaxLines(Integer.MAX_VALUE);
                                    expandButton.setText("<收起");
                                }
                            }
                        });
                    }
                }}, 200); // delay 200ms
        } else {
            descView.setText("");
            descView.setVisibility(View.GONE);
        }
        StatusBarUtils.setColor(context, Color.parseColor("#1c1d28"));
        // The two requests run independently, and their callbacks may arrive in either order.
        loadAdvert();
        loadBoardUsers();
    }

    private void loadAdvert() {
        String url = UrlBuilder.build(context,
                String.format("advert/tag?tag_id=%s", tag.id));
        ApiClient.request(context, url, new ApiClient.ApiCallback<AdvertResponse>(AdvertResponse.class) {
            @Override
            public void onSuccess(Context context, AdvertResponse data) {
                // Stored even when null, which hides the cover and also makes the cover's click
                // handler do nothing.
                advert = data.data;
                if (advert != null && !TextUtils.isEmpty(advert.coverUrl)) {
                    avatarView.setVisibility(View.VISIBLE);
                    com.zallevex.snap.ImageLoader.with(TagDetailsActivity.this.context).load(advert.coverUrl).into(avatarView);
                } else {
                    avatarView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void loadBoardUsers() {
        int pageSize = 5;
        // Locale.US keeps the %d numbers in ASCII digits whatever the device locale; the request
        // asks for page 1 with 5 users.
        String url = UrlBuilder.build(context,
                String.format(Locale.US, "tags/board/%s?per=%d&p=%d", tag.id, pageSize, 1));
        ApiClient.request(context, url, new ApiClient.ApiCallback<UserListResponse>(UserListResponse.class) {

            @Override
            public void onSuccess(Context context, UserListResponse data) {
                List<UserInfo> result = data.data;
                if (boardUsers == null) {
                    boardUsers = new ArrayList<>();
                }
                // A null list from the server becomes an empty list, so boardUsers is never null
                // after a response.
                boardUsers = result == null ? new ArrayList<UserInfo>() : result;
                // Cleared before adding, so a repeated response does not duplicate avatars.
                avatarLayout.removeAllViews();
                // Each avatar is a 35 dp square with a 5 dp right gap, both converted to pixels
                // for the current screen density.
                int dp35 = DensityUtils.dp2px(TagDetailsActivity.this.context, 35);
                int dp5 = DensityUtils.dp2px(TagDetailsActivity.this.context, 5);
                for (int i = 0; i < boardUsers.size(); i ++) {
                    UserInfo user = boardUsers.get(i);
                    CircularImageView cimageView = new CircularImageView(TagDetailsActivity.this.context);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp35, dp35);
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    lp.rightMargin = dp5;
                    cimageView.setLayoutParams(lp);
                    ImageLoader.loadAvatar(TagDetailsActivity.this.context, user.avatar, cimageView);
                    avatarLayout.addView(cimageView);
                }
            }
        });
    }

    @Override
    public void onItemClick(int menuId, String tag) {
        // Here the parameter tag is the dialog's tag string, so this.tag is needed to reach the
        // tag field.
        String url = AppConfig.getWapUrl(context) + "index/tag?tag_id=" + this.tag.id;
        String title = String.format("我在北海小视频参加 %s，超多有趣短视频，快来和我一起吧！", this.tag.name);
        // With no description a fixed invitation line is used; otherwise the mention markup is
        // parsed and flattened to plain text with toString.
        String desc =
                TextUtils.isEmpty(this.tag.description) ? "用15秒短视频，让更多北海人认识你！" :
                        MentionUtils.parseMentions(context, this.tag.description).toString();
        if (menuId == 0) {
            WeChatHelper.shareWebpage(context, url, title, desc, R.mipmap.ic_launcher);
        } else if (menuId == 1) {
            // getTencent is called here, so the SDK instance is created only once a QQ share
            // happens.
            QqShareHelper.shareToQq(context, getTencent(context), url, title, desc , shareListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Still null if QQ sharing was never used.
        if (tencentApi != null) {
            tencentApi.releaseResource();
        }
    }

    public Tencent getTencent(Context context) {
        // Built once from the configured QQ app id and the application context, then reused.
        if (tencentApi == null) {
            String QQ_APPID = AppConfig.getQqAppid(context);
            tencentApi = Tencent.createInstance(QQ_APPID, context.getApplicationContext());
        }
        return tencentApi;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result so the QQ SDK can deliver it to shareListener.
        Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
    }

    /**
     * Two fixed tabs take their labels from titles, and getCount follows its length.
     */
    private class TagPagerAdapter extends FragmentPagerAdapter {
        public String[] titles = {"最热", "最新"};

        public TagPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment counts pages from 1: position 0 passes 1 and position 1 passes 2.
            return TagDetailFragment.newInstance(tag.id, position + 1);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

    }
}
