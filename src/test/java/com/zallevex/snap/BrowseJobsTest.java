/*
 * Drives the app's browsing screens end to end under Robolectric against the test server. Each
 * test logs in a seeded account, starts MainActivity through startMain, works the views with tap,
 * byText and pullToRefresh, and checks three things: the joined screen texts, the intents an
 * activity asked to start, and the server's records. Robolectric only records a startActivity
 * call. So each screen a tap opens is built from the intent that nextStarted captures, and a
 * chooser's result is handed back with receiveResult. Other accounts change server data in the
 * middle of a test through post. The PublishService binding is kept in the bound field, so
 * startMain binds it at most once per test.
 */
package com.zallevex.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pili.pldroid.player.PlayerState;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.zallevex.snap.activity.ChannelActivity;
import com.zallevex.snap.activity.LatestTagActivity;
import com.zallevex.snap.activity.MainActivity;
import com.zallevex.snap.activity.PlayActivity;
import com.zallevex.snap.activity.TagDetailsActivity;
import com.zallevex.snap.activity.TagInviteActivity;
import com.zallevex.snap.activity.TopListActivity;
import com.zallevex.snap.activity.TopicDetailsActivity;
import com.zallevex.snap.model.VideoClip;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.service.PublishService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/** Home feeds, Discover, tag/topic pages and leaderboards, playing a snap. */
public class BrowseJobsTest extends AppTestBase {

    // ------------------------------------------------------------------ home feeds

    @Test
    public void followFeedShowsQuickSnapRowAndRefreshes() {
        logIn("13800000001", "小鹿Lulu");
        MainActivity main = startMain();
        View home = main.findViewById(R.id.container);
        // The feed loads asynchronously, so the test waits for a known snap title; reading
        // texts(home) earlier would see the screen before any rows arrive.
        waitFor(() -> texts(home).contains("橘猫的午睡"));
        String shown = texts(home);
        // The quick-snap row lists the user's own entry first, then the followed accounts, in the
        // " | "-joined form the assertion expects.
        assertTrue(shown, shown.contains("我的快拍 | 阿杰 | 喵喵酱"));
        assertTrue(shown, shown.contains("机械舞教学第一课"));

        // A followed account publishes after the feed has loaded, so the new title can only appear
        // through the refresh below.
        post("13800000002", "snap/publish", "snap_url", "new.mp4", "snap_title", "新的一段舞", "type", "0");
        pullToRefresh(main.findViewById(R.id.refresh));
        waitFor(() -> texts(home).contains("新的一段舞"));

        tap(byText(home, "新的一段舞"));
        // The player receives the feed's URL as arg_url, which lets it page through the same
        // follow feed the row came from.
        Intent play = nextStarted(main);
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("flow/follow?", play.getStringExtra("arg_url"));
    }

    @Test
    public void followFeedOfSomeoneFollowingNobodyIsEmpty() {
        // A fresh account follows nobody, so its follow feed has no snaps but still shows the
        // user's own quick-snap entry.
        server.createUser("13900000009", "123456", "新来的");
        logIn("13900000009", "新来的");
        MainActivity main = startMain();
        View home = main.findViewById(R.id.container);
        waitFor(() -> texts(home).contains("还没有内容"));
        assertTrue(texts(home), texts(home).contains("我的快拍"));
    }

    @Test
    public void failedQuickSnapUploadCanBeRetriedOrDiscarded() {
        logIn("13800000001", "小鹿Lulu");
        PublishService service = bindPublishService();
        MainActivity main = startMain();
        View home = main.findViewById(R.id.container);
        waitFor(() -> texts(home).contains("橘猫的午睡"));

        // The clip points at a file that was never written to the cache directory, so the upload
        // fails and the service ends in PUBLISH_FAILED.
        VideoClip clip = new VideoClip(context.getCacheDir() + "/missing-kp.mp4", "早上好");
        // The upload the editor hands over reaches the service MainActivity is bound to.
        PublishService.start(context, clip);
        Intent upload; // the first recorded service intent is MainActivity's bind, without an action
        // Recorded service intents are consumed in order until one with an action turns up, which
        // is the start request from PublishService.start.
        do {
            upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (upload.getAction() == null);
        // Robolectric records startService without running it, so the intent is delivered to the
        // bound service by hand.
        service.onStartCommand(upload, 0, 1);
        waitFor(() -> service.state == PublishService.PublishState.PUBLISH_FAILED);
        // settle lets MainActivity react to the failed state before the camera button is tried.
        settle();

        // While a failed upload is pending, the camera refuses to open and shows this toast
        // instead.
        main.findViewById(R.id.kp_camera).performClick();
        assertEquals("您有未发布成功的快拍，请发布完成后再拍摄哦", ShadowToast.getTextOfLatestToast());

        tap(byText(home, "我的快拍"));
        settle();
        // The retry sends the same missing file again, so it fails a second time and the row still
        // offers the dialog.
        tap(byText(dialogView(), "重新发布"));
        waitFor(() -> service.state == PublishService.PublishState.PUBLISH_FAILED);
        settle();
        tap(byText(home, "我的快拍"));
        settle();
        // Discarding returns the service to STANDBY and drops its publish request, as the two
        // assertions check.
        tap(byText(dialogView(), "放弃发布"));
        settle();
        assertEquals(PublishService.PublishState.STANDBY, service.state);
        assertEquals(null, service.publishRequest);
    }

    /** 20 more snaps, so the hot feed has a second page; its first page shown (20 and the footer). */
    private MainActivity openHotFeedOfTwoPages() {
        logIn("13800000001", "小鹿Lulu");
        // The twenty titles are numbered 1 to 20 so that each one is distinct; together with the
        // seeded snaps they fill more than one page.
        for (int i = 1; i <= 20; i++) {
            post("13800000004", "snap/publish", "snap_url", "n" + i + ".mp4", "snap_title", "菜谱" + i, "type", "0");
        }
        MainActivity main = startMain();
        tap(main.findViewById(R.id.hot));
        RecyclerView list = main.findViewById(R.id.snap_recycler_view);
        // A count of 21 means the first page is in: 20 snaps plus the load-more footer.
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        return main;
    }

    @Test
    public void hotFeedLoadsMoreWhenScrolledToTheEnd() {
        MainActivity main = openHotFeedOfTwoPages();
        View home = main.findViewById(R.id.container);
        RecyclerView list = main.findViewById(R.id.snap_recycler_view);
        assertTrue(texts(home), texts(home).contains("机械舞教学第一课"));

        // Scrolling far past the end brings the footer into view, which asks for the next page;
        // going from 21 to 27 rows means the second page added six.
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 27);
        // A second scroll finds no further page, so the footer switches to its all-loaded text.
        list.scrollBy(0, 100000);
        settle();
        assertTrue(texts(list), texts(list).contains("已全部加载完毕"));
    }

    @Test
    public void hotFeedRefreshedWhileAPageLoadsStartsOver() {
        MainActivity main = openHotFeedOfTwoPages();
        RecyclerView list = main.findViewById(R.id.snap_recycler_view);
        // the next page is asked for, and home is tapped again (a reload) before the server answers
        synchronized (server) {
            list.scrollBy(0, 100000);
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.nav_home).performClick();
        }
        settle();
        // After the reload only the first page remains: 20 snaps plus the footer, rather than the
        // 27 rows a finished second page would give.
        assertEquals(21, list.getAdapter().getItemCount());
    }

    @Test
    public void nearbyFeedAsksForTheLocationAndSortsByDistance() {
        logIn("13800000001", "小鹿Lulu");
        // With the permission granted and GPS enabled, the nearby tab asks for a fix and keeps its
        // location tip hidden.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = startMain();
        View home = main.findViewById(R.id.container);
        tap(main.findViewById(R.id.channel));
        settle();
        assertEquals(View.GONE, main.findViewById(R.id.tips).getVisibility());

        // The fix carries both wall-clock and elapsed-realtime stamps, so its age is current when
        // the app reads it.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.5400);
        here.setLongitude(113.9420);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(here);
        waitFor(() -> texts(home).contains("橘猫的午睡"));
        String shown = texts(home);
        // Rows come sorted by distance from the fix, and each row shows its distance after the
        // author.
        assertTrue(shown, shown.contains("橘猫的午睡 | 喵喵酱 | 0m | 机械舞教学第一课 #一起跳舞 | 阿杰 | 1.4km | 周末去海边"));
        // The latitude is stored as text; 22.5400 becomes "22.54" because a double's string form
        // drops trailing zeros.
        assertEquals("22.54", PrefsHelper.getNormalPrefs(context).getString("last_lat", null));
    }

    @Test
    public void nearbyFeedWithLocationOffShowsTheTipAndLoadsAll() {
        logIn("13800000001", "小鹿Lulu");
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off no fix can arrive, so the tab shows the tip and loads its list
        // without a location.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = startMain();
        View home = main.findViewById(R.id.container);
        tap(main.findViewById(R.id.channel));
        waitFor(() -> texts(home).contains("橘猫的午睡"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tips).getVisibility());
    }

    @Test
    public void chosenChannelShowsItsSnapsAndRanking() {
        logIn("13800000001", "小鹿Lulu");
        MainActivity main = startMain();
        View home = main.findViewById(R.id.container);
        tap(main.findViewById(R.id.channel_list));
        Intent pick = nextStarted(main);
        // The channel chooser is built from the captured intent, since Robolectric does not launch
        // it itself.
        ChannelActivity channels = Robolectric.buildActivity(ChannelActivity.class, pick).setup().get();
        View list = channels.findViewById(R.id.recycler_view);
        waitFor(() -> texts(list).contains("萌宠"));
        assertEquals("舞蹈 | 附近 | 萌宠 | 美食 | 旅行 | ", texts(list));
        tap(byText(list, "萌宠"));
        // Picking a channel finishes the chooser with a result, and receiveResult hands that
        // result to MainActivity as the system would.
        assertTrue(channels.isFinishing());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(channels).getResultIntent());

        waitFor(() -> texts(home).contains("两只猫抢逗猫棒"));
        String shown = texts(home);
        assertTrue(shown, shown.contains("萌宠"));
        assertTrue(shown, shown.contains("橘猫的午睡"));
        // Only the chosen channel's snaps are shown, so a snap from another channel must be
        // absent.
        assertTrue(shown, !shown.contains("机械舞教学第一课"));
        // The choice persists in session prefs under home_channel.
        assertTrue(PrefsHelper.getSessionPrefs(context).getString("home_channel", "").contains("萌宠"));

        tap(main.findViewById(R.id.top_list));
        Intent top = nextStarted(main);
        assertEquals(TopListActivity.class.getName(), top.getComponent().getClassName());
        // The leaderboard title is the channel name followed by the ranking suffix.
        assertEquals("萌宠-人气榜", top.getStringExtra("title"));
    }

    // ------------------------------------------------------------------ Discover

    @Test
    public void discoverShowsBannersChallengesAndFreshTags() {
        logIn("13800000001", "小鹿Lulu");
        MainActivity main = startMain();
        tap(main.findViewById(R.id.nav_topic));
        View discover = main.findViewById(R.id.tag_recycler_view);
        waitFor(() -> texts(discover).contains("猫咪日常"));
        String shown = texts(discover);
        assertTrue(shown, shown.contains("#猫咪日常"));
        assertTrue(shown, shown.contains("最新 | 挑战 | #猫咪日常 | #一起跳舞 | #家常菜 | #猫咪日常 | 猫咪日常 | 2"));

        ViewPager pager = main.findViewById(R.id.ad_view_pager);
        // The banner pager holds six pages.
        assertEquals(6, pager.getAdapter().getCount());
        // Slot 1 sits next to the current page, and ViewPager's default offscreen limit of one has
        // already created its fragment and view.
        tapBanner(pager, 1);
        Intent tag = nextStarted(main);
        assertEquals(TagDetailsActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("一起跳舞", tag.<com.zallevex.snap.model.Tag>getParcelableExtra("tag").name);

        tap(byText(discover, "猫咪日常"));
        assertEquals("猫咪日常", nextStarted(main).<com.zallevex.snap.model.Tag>getParcelableExtra("tag").name);

        // The latest-tags entry is a view inside the Discover list, so it is looked up from that
        // list.
        tap(discover.findViewById(R.id.latest));
        Intent latest = nextStarted(main);
        LatestTagActivity latestTags = Robolectric.buildActivity(LatestTagActivity.class, latest).setup().get();
        View grid = latestTags.findViewById(R.id.snap_recycler_view);
        waitFor(() -> texts(grid).contains("两只猫抢逗猫棒"));
        assertTrue(texts(grid), texts(grid).contains("两只猫抢逗猫棒 | 喵喵酱"));
        tap(byText(grid, "两只猫抢逗猫棒"));
        Intent fromLatest = nextStarted(latestTags);
        // A snap tapped on the latest-tags screen opens the page of its tag, carried as a
        // parcelable, instead of the player.
        assertEquals("猫咪日常", fromLatest.<com.zallevex.snap.model.Tag>getParcelableExtra("tag").name);
    }

    // ------------------------------------------------------------------ tag and topic pages, leaderboards

    @Test
    public void tagPageShowsHotAndNewRankingAndInvites() {
        logIn("13800000001", "小鹿Lulu");
        // Another account posts into tag_id 1 before the page opens, so the tag has one more snap
        // than the seed gives it.
        post("13800000004", "snap/publish", "snap_url", "d.mp4", "snap_title", "厨房里跳舞", "type", "0", "tag_id", "1");
        MainActivity main = startMain();
        tap(main.findViewById(R.id.nav_topic));
        View discover = main.findViewById(R.id.tag_recycler_view);
        waitFor(() -> texts(discover).contains("一起跳舞"));
        tap(byText(discover, "一起跳舞"));
        TagDetailsActivity tagPage = Robolectric.buildActivity(TagDetailsActivity.class, nextStarted(main)).setup().get();
        View root = tagPage.findViewById(android.R.id.content);
        // The avatar row fills on its own request, so the test waits for its two children before
        // reading the page.
        waitFor(() -> ((ViewGroup) tagPage.findViewById(R.id.avatar_ll)).getChildCount() == 2);
        String shown = texts(root);
        assertTrue(shown, shown.contains("跟着 @阿杰 一起跳，最燃的15秒"));
        assertTrue(shown, shown.contains("最热 | 最新"));
        assertEquals(View.VISIBLE, tagPage.findViewById(R.id.tag_avatar).getVisibility());
        RecyclerView hot = tagPage.findViewById(R.id.snap_recycler_view);
        waitFor(() -> hot.getAdapter().getItemCount() == 3);
        tap(hot.getChildAt(0));
        Intent play = nextStarted(tagPage);
        // The first hot row opens the player with the hot-list URL of tag 1, so the player pages
        // through that list.
        assertEquals("tags/snap/hot/1?", play.getStringExtra("arg_url"));

        tap(tagPage.findViewById(R.id.top_list));
        Intent board = nextStarted(tagPage);
        assertEquals("#一起跳舞-人气榜", board.getStringExtra("title"));
        TopListActivity top = Robolectric.buildActivity(TopListActivity.class, board).setup().get();
        View ranks = top.findViewById(R.id.recycler_view);
        waitFor(() -> texts(ranks).contains("老王做饭"));
        assertTrue(texts(ranks), texts(ranks).contains("阿杰 | 3 赞 | 老王做饭 | 0 赞 | +关注"));
        tap(byText(ranks, "+关注"));
        // The row flips to its followed label at once, while the server call finishes later; that
        // is why the next line waits for the server to record the follow.
        assertTrue(texts(ranks), texts(ranks).contains("老王做饭 | 0 赞 | 已关注"));
        waitFor(() -> server.follows("10001", "10004"));

        tap(tagPage.findViewById(R.id.invite_btn));
        TagInviteActivity invite = Robolectric.buildActivity(TagInviteActivity.class, nextStarted(tagPage)).setup().get();
        EditText search = invite.findViewById(R.id.search_et);
        search.setText("老王");
        // The search is fired through the IME search action, as the keyboard's search key would
        // fire it.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View found = invite.findViewById(R.id.recycler_view);
        waitFor(() -> texts(found).contains("老王做饭"));
        // The unread count is read beforehand, so the invite shows up as exactly one new message.
        int before = server.unreadMessages("10004");
        tap(byText(found, "邀请"));
        assertTrue(texts(found), texts(found).contains("已邀请"));
        waitFor(() -> server.unreadMessages("10004") == before + 1);
    }

    @Test
    public void topicPageFromBannerShowsItsSnapsAndRanking() {
        logIn("13800000001", "小鹿Lulu");
        MainActivity main = startMain();
        tap(main.findViewById(R.id.nav_topic));
        ViewPager pager = main.findViewById(R.id.ad_view_pager);
        waitFor(() -> pager.getAdapter().getCount() == 6);
        // Slot 2 lies two pages from the first one, beyond the offscreen limit, so the pager is
        // moved there first to create its fragment.
        pager.setCurrentItem(2);
        settle();
        tapBanner(pager, 2);
        TopicDetailsActivity topic = Robolectric.buildActivity(TopicDetailsActivity.class, nextStarted(main)).setup().get();
        View root = topic.findViewById(android.R.id.content);
        waitFor(() -> texts(root).contains("两只猫抢逗猫棒"));
        assertTrue(texts(root), texts(root).contains("萌宠"));
        assertTrue(texts(root), texts(root).contains("橘猫的午睡"));
        // The topic's avatar row is filled by its own request; the test waits for its single
        // child.
        waitFor(() -> ((ViewGroup) topic.findViewById(R.id.avatar_ll)).getChildCount() == 1);
        tap(topic.findViewById(R.id.top_list));
        TopListActivity top = Robolectric.buildActivity(TopListActivity.class, nextStarted(topic)).setup().get();
        View ranks = top.findViewById(R.id.recycler_view);
        waitFor(() -> texts(ranks).contains("喵喵酱"));
        assertEquals("萌宠-人气榜", ((TextView) top.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tagPageWithoutATagCloses() {
        logIn("13800000001", "小鹿Lulu");
        // The intent carries no tag extra, so the page finishes at once and explains why in a
        // toast.
        TagDetailsActivity page = Robolectric.buildActivity(TagDetailsActivity.class,
                new Intent(context, TagDetailsActivity.class)).setup().get();
        assertTrue(page.isFinishing());
        assertEquals("什么挑战？", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ play a snap

    @Test
    public void playingASnapAsksBeforeUsingMobileData() {
        logIn("13800000001", "小鹿Lulu");
        PlayActivity player = openHotSnap(0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        // In this dialog the negative button is the one that goes on playing; the next test shows
        // that the positive button closes the player.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        View root = player.findViewById(android.R.id.content);
        waitFor(() -> texts(root).contains("@阿杰"));
        settle();
        String shown = texts(root);
        assertTrue(shown, shown.contains("机械舞教学第一课"));
        assertTrue(shown, shown.contains("一起跳舞"));
        // The like and comment counts come from the snap's record on the server.
        assertEquals("3", ((TextView) player.findViewById(R.id.like_tv)).getText().toString());
        assertEquals("2", ((TextView) player.findViewById(R.id.comment_tv)).getText().toString());
        PLVideoTextureView video = player.findViewById(R.id.video_view);
        assertEquals(PlayerState.PLAYING, video.getPlayerState());
        // Choosing to play over mobile data stores close_wifi_alert, so the question is not asked
        // again.
        assertTrue(PrefsHelper.getSessionPrefs(context).getBoolean("close_wifi_alert", false));
    }

    @Test
    public void decliningMobileDataClosesThePlayer() {
        logIn("13800000001", "小鹿Lulu");
        PlayActivity player = openHotSnap(0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(player.isFinishing());
    }

    @Test
    public void playingADeletedSnapSaysItIsGone() {
        logIn("13800000001", "小鹿Lulu");
        // The flag is set in advance, so no mobile-data dialog appears and the player loads
        // straight away.
        PrefsHelper.getSessionEditor(context).putBoolean("close_wifi_alert", true).commit();
        MainActivity main = startMain();
        tap(main.findViewById(R.id.hot));
        RecyclerView list = main.findViewById(R.id.snap_recycler_view);
        waitFor(() -> texts(list).contains("橘猫的午睡"));
        // The snap is deleted after its row is on screen, so the list still offers it while the
        // server already answers that it is gone.
        post("13800000003", "snap/delete", "snap_id", "2");
        tap(byText(list, "橘猫的午睡"));
        PlayActivity player = Robolectric.buildActivity(PlayActivity.class, nextStarted(main)).setup().get();
        // The player closes itself once the server's answer arrives.
        waitFor(player::isFinishing);
        assertEquals("视频已被删除", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity startMain() {
        // JUnit makes a new instance for every test, so bound starts out null; a test that called
        // bindPublishService first keeps that binding.
        if (bound == null) {
            bindPublishService();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    private PublishService bound;

    private PublishService bindPublishService() {
        // The binding is kept in bound so that startMain can tell it already exists.
        bound = serveBinding(PublishService.class);
        return bound;
    }

    private PlayActivity openHotSnap(int position) {
        MainActivity main = startMain();
        tap(main.findViewById(R.id.hot));
        RecyclerView list = main.findViewById(R.id.snap_recycler_view);
        // getChildAt counts only the rows attached to the RecyclerView, so the test waits until
        // enough rows are laid out.
        waitFor(() -> list.getChildCount() > position);
        tap(list.getChildAt(position));
        PlayActivity player = Robolectric.buildActivity(PlayActivity.class, nextStarted(main)).setup().get();
        // settle makes sure the mobile-data dialog is already showing when the caller reads
        // getLatestDialog.
        settle();
        return player;
    }

    private static void tapBanner(ViewPager pager, int slot) {
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        // instantiateItem returns the fragment the adapter already holds for that slot, or creates
        // one; the click goes to its root view.
        Fragment page = (Fragment) adapter.instantiateItem(pager, slot);
        page.getView().performClick();
    }

    /**
     * A drag down on the refresh layout, as a finger pulls the list. The layout reports the refresh
     * when its spinner animation ends on a drawn frame; Robolectric draws none, so that end is
     * delivered here.
     */
    private static void pullToRefresh(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        // The drag starts mid-width at y 10 and moves in steps of 30 up to y 600, which gives 20
        // moves, each stamped y milliseconds after the down. The up follows at 700 ms.
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        // Only a drag long enough to pass the layout's trigger distance puts it into refreshing; a
        // shorter one fails this assertion.
        assertTrue(layout.isRefreshing());
        try {
            // The listener is a private field of the support library. If it is renamed or missing,
            // the lookup fails and the failure is rethrown unchecked.
            Field end = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
            end.setAccessible(true);
            ((Animation.AnimationListener) end.get(layout)).onAnimationEnd(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static View dialogView() {
        // The search root is the latest dialog's decor view, so byText finds the dialog's buttons
        // rather than the activity's views.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView();
    }

    /** The first visible text view under root showing exactly the text, else the first containing it. */
    private static TextView byText(View root, String text) {
        // The exact pass runs first, so a label equal to the text wins over an earlier view that
        // merely contains it, such as a row whose text begins with the same words.
        TextView exact = find(root, text, true);
        return exact != null ? exact : find(root, text, false);
    }

    private static TextView find(View root, String text, boolean exact) {
        // A view that is not visible hides its whole subtree, so none of its children can match.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The search is depth-first in pre-order: a view is checked before its children, and the
        // first match returns at once.
        if (root instanceof TextView) {
            String shown = ((TextView) root).getText().toString();
            if (exact ? shown.equals(text) : shown.contains(text)) {
                return (TextView) root;
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view, or the nearest ancestor that takes clicks (a list row). */
    private static void tap(View view) {
        // A null view, for example from a byText that found nothing, fails here instead of in a
        // parent walk.
        assertNotNull(view);
        View v = view;
        // The walk climbs until a view has a click listener or its parent is no longer a View. If
        // nothing on the path listens, the topmost view gets the click.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Idling the main looper runs the work the click posted before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Another account acting on the stand-in server meanwhile. */
    private void post(String phone, String path, String... kv) {
        // A LinkedHashMap keeps the pairs in the order given; a repeated key keeps its last value.
        Map<String, String> params = new LinkedHashMap<>();
        // kv is read as key, value pairs and must have even length; with an odd count, kv[i + 1]
        // runs past the end.
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1]);
        }
        server.callAs(phone, path, params);
    }
}
