/*
 * Runs the launch sequence: it fires three background GET requests, reads a cached launch advert
 * and the login state from preferences, then decides what to show. On the very first launch a
 * pager of three guide images with indicator dots appears, and a guide page's jump callback leaves
 * the screen. On later launches the splash holds for one second, then either shows the advert with
 * a five-second skip countdown or moves straight on. Every exit goes through startNextActivity,
 * which picks the entry, profile or main screen from the session and can stack the advert's target
 * on top.
 */
package com.zallevex.snap.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zallevex.snap.ImageLoader;
import com.zallevex.snap.R;
import com.zallevex.snap.fragment.LeadFragment;
import com.zallevex.snap.model.Advert;
import com.zallevex.snap.service.HttpCallService;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.prefs.PrefsHelper;

public class LaunchActivity extends BaseActivity implements LeadFragment.LeadJumpListener {
    private static final String TAG = LaunchActivity.class.getSimpleName();

    /**
     * One guide page per drawable; the array length also sets the page count and the number of
     * indicator dots.
     */
    private static final int[] LEAD_IMAGES = new int[]{
            R.drawable.lead1, R.drawable.lead2, R.drawable.lead3
    };
    private View leadView;
    private LinearLayout leadIndicatorLayout;
    private ViewPager leadViewPager;
    private LaunchPagerAdapter leadAdapter;

    private View adView;
    private ImageView adImageView;
    private Button skipButton;
    /**
     * True when the session holds a non-empty access token; it gates advert clicks and the screen
     * chosen next.
     */
    private boolean loggedIn = false;
    /**
     * Advert parsed from the "launch_ad" JSON in preferences; null when none is stored.
     */
    private Advert launchAd;

    /**
     * Counts down five seconds in one-second ticks; the label shows whole seconds left, so 3400 ms
     * remaining reads 3. When time runs out the user moves on without an advert target.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(5000, 1000) {
        @Override
        public void onTick(long millis) {
            skipButton.setText(String.format("%d 跳过", millis / 1000));
        }

        @Override
        public void onFinish() {
            skipButton.setText("跳过");
            startNextActivity(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HttpCallService.startGet(activity, UrlBuilder.build(activity, "config"));
        HttpCallService.startGet(activity, UrlBuilder.build(activity, "config/update/android"));
        HttpCallService.startGet(activity, UrlBuilder.build(activity, "advert/startup"));

        String adJson = PrefsHelper.getNormalPrefs(activity).getString("launch_ad", null);
        if (!TextHelper.isEmpty(adJson)) {
            launchAd = ApiClient.gson().fromJson(adJson, Advert.class);
        }
        String token = PrefsHelper.getSessionPrefs(activity).getString("access_token", "");
        loggedIn = token != null && !token.isEmpty();

        setContentView(R.layout.activity_launch);

        leadView = findViewById(R.id.lead);
        leadIndicatorLayout = findViewById(R.id.lead_indicator);
        // Cleared before one dot per guide image is added, with the first lit.
        leadIndicatorLayout.removeAllViews();
        int size = DensityUtils.dp2px(activity, 5.0F);
        for (int i = 0; i < LEAD_IMAGES.length; i++) {
            ImageView iv = new ImageView(activity);
            iv.setAdjustViewBounds(true);
            iv.setImageResource(i == 0 ? R.drawable.lead_indicator_on : R.drawable.lead_indicator_off);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // 5 dp square dots with 5 dp margins on each side, so neighbours sit 10 dp apart.
            params.rightMargin = size;
            params.leftMargin = size;
            iv.setLayoutParams(params);
            leadIndicatorLayout.addView(iv);
        }
        leadViewPager = findViewById(R.id.lead_view_pager);
        leadViewPager.setAdapter(leadAdapter = new LaunchPagerAdapter(getSupportFragmentManager()));
        leadViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Lights only the dot whose index equals the selected page.
                int childCount = leadIndicatorLayout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    ImageView iv = (ImageView) leadIndicatorLayout.getChildAt(i);
                    iv.setImageResource(i == position ? R.drawable.lead_indicator_on : R.drawable.lead_indicator_off);
                }
            }
        });

        // The guide and the advert both start hidden; checkLeadTips reveals at most one of them.
        leadView.setVisibility(View.GONE);

        adView = findViewById(R.id.ad);
        adImageView = findViewById(R.id.ad_iv);
        if (launchAd!=null) {
            // Loaded now even though the advert view stays hidden until the countdown starts.
            ImageLoader.with(activity).load(launchAd.coverUrl).into(adImageView);
        }
        adImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = PrefsHelper.getSessionPrefs(activity).getString("phone", "");
                boolean hasPhone = phone != null && !phone.isEmpty();
                // Clicks do nothing unless an advert exists, the user is logged in and a phone
                // number is saved in the session.
                if (launchAd == null || !loggedIn || !hasPhone) return;

                Intent intent = null;
                // Kind picks the target: 0 tag details, 1 topic details, 2 single playback of the
                // snap, 3 user details by id, 4 and 5 the redirect URL in an outside app. A
                // missing field or any other kind leaves intent null, and the click is ignored.
                switch (launchAd.kind){
                    case 0:
                        if (launchAd.tag != null) {
                            intent = new Intent(activity, TagDetailsActivity.class).putExtra("tag", launchAd.tag);
                        }
                        break;
                    case 1:
                        if (launchAd.theme != null) {
                            intent = new Intent(activity, TopicDetailsActivity.class).putExtra("topic", launchAd.theme);
                        }
                        break;
                    case 2:
                        if (launchAd.snap != null) {
                            intent = PlayActivity.buildSingleIntent(activity, launchAd.snap, 0);
                        }
                        break;
                    case 3:
                        if (launchAd.user != null) {
                            intent = new Intent(activity, UserDetailsActivity.class).putExtra("id", launchAd.user.id);
                        }
                        break;
                    case 4:
                    case 5:
                        if (launchAd.redirectUrl != null && !launchAd.redirectUrl.isEmpty()) {
                            Uri uri = Uri.parse(launchAd.redirectUrl);
                            Intent outsideIntent = new Intent(Intent.ACTION_VIEW, uri);
                            // Opened only when some installed activity handles the URL, avoiding
                            // ActivityNotFoundException from startActivity.
                            boolean canOpen = activity.getPackageManager()
                                    .queryIntentActivities(outsideIntent, 0)
                                    .size() > 0;
                            if (canOpen) {
                                intent = outsideIntent;
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (intent != null) {
                    // startNextActivity places the target above the next screen.
                    startNextActivity(intent);
                }
            }
        });
        skipButton = findViewById(R.id.skip_btn);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelled first so onFinish can't fire a second navigation after the skip.
                countDownTimer.cancel();
                startNextActivity(null);
            }
        });

        adView.setVisibility(View.GONE);

        checkLeadTips();
    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks from touching the views of a destroyed activity.
        countDownTimer.cancel();
        super.onDestroy();
    }

    private void checkLeadTips() {
        // The flag is saved as read before the guide appears, so the guide shows only on the first
        // launch, even if the user leaves it early.
        boolean hasRead = PrefsHelper.getNormalPrefs(activity).getBoolean("lead_tips", false);
        if (!hasRead) {
            PrefsHelper.getNormalEditor(activity).putBoolean("lead_tips", true).apply();

            showLeadTips();
        } else {
            // Animating alpha from 1 to 1 changes nothing on screen; it acts as a one-second delay
            // before the advert or the next screen.
            ObjectAnimator anim = ObjectAnimator.ofFloat(findViewById(R.id.launch), "alpha", new float[]{1f, 1f});
            anim.setDuration(1000);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (launchAd != null) {
                        showAdCountdown();
                    } else {
                        startNextActivity(null);
                    }
                }
            });
            anim.start();
        }
    }

    private void showAdCountdown() {
        adView.setVisibility(View.VISIBLE);
        // The countdown ends in startNextActivity unless the skip button cancels it first.
        countDownTimer.start();
    }

    private void showLeadTips() {
        leadView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onJump() {
        startNextActivity(null);
    }

    /**
     * Picks the next screen from the session: EntryActivity when logged out, ProfileActivity when
     * "realname" is empty, otherwise MainActivity. NEW_TASK plus CLEAR_TASK empties the task, so
     * Back can't return here. Given an intent, startActivities opens it above the chosen screen,
     * which Back then reveals.
     */
    private void startNextActivity(Intent intent) {
        if (!loggedIn) {
            // 未登录时跳到入口界面，忽略广告
            startActivity(new Intent(activity, EntryActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            // 判断是否填写了真实姓名
            String realName = PrefsHelper.getSessionPrefs(activity).getString("realname", "");
            if (realName == null || realName.isEmpty()) {
                if (intent == null) {
                    startActivity(new Intent(activity, ProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                } else {
                    startActivities(new Intent[]{
                            new Intent(activity, ProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                            intent
                    });
                }
            } else {
                if (intent == null) {
                    startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                } else {
                    startActivities(new Intent[]{
                            new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                            intent
                    });
                }
            }
        }
    }


    /**
     * Supplies one LeadFragment per guide image and tells each whether it is the last page.
     */
    private class LaunchPagerAdapter extends FragmentStatePagerAdapter {

        public LaunchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // index == length - 1 marks the final page, for example index 2 of 3.
            return LeadFragment.newInstance(LEAD_IMAGES[index], index == LEAD_IMAGES.length - 1);
        }

        @Override
        public int getCount() {
            return LEAD_IMAGES.length;
        }
    }
}
