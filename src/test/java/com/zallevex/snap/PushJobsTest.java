/*
 * Drives MainActivity and the app's push receiver under Robolectric by broadcasting intents shaped
 * like JPush deliveries, then checks the dots, counters, session preferences and started screens
 * that result. openMain logs a user in, serves the PublishService binding and builds MainActivity
 * before any push is sent, so the receiver has a live screen to update. push sends one broadcast
 * and drains the main looper, so each assertion sees the push already handled. startedScreens
 * drains the shadow application's queue of started activities, so each call sees only the intents
 * started since the previous one.
 */
package com.zallevex.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zallevex.snap.activity.EntryActivity;
import com.zallevex.snap.activity.KpPlayActivity;
import com.zallevex.snap.activity.LaunchActivity;
import com.zallevex.snap.activity.LogoutActivity;
import com.zallevex.snap.activity.MainActivity;
import com.zallevex.snap.activity.PlayActivity;
import com.zallevex.snap.activity.TagDetailsActivity;
import com.zallevex.snap.activity.UserDetailsActivity;
import com.zallevex.snap.fragment.HomeFragment;
import com.zallevex.snap.fragment.MessageListFragment;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.model.Tag;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.service.PublishService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushJobsTest extends AppTestBase {

    /**
     * The PublishService binding is served before setup() drives the lifecycle, so a bind made
     * while the activity is created can be answered; settle runs afterwards so the returned screen
     * has finished its startup work.
     */
    private MainActivity openMain(String phone, String realname) {
        logIn(phone, realname);
        serveBinding(PublishService.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** A push as the JPush SDK hands it over: a broadcast to the app's receiver, the message under "data" of the extra JSON. */
    private void push(String action, String data) {
        // The category is the package name and EXTRA_MESSAGE is left empty; the payload travels
        // only in EXTRA_EXTRA wrapped as {"data": ...}, so data must be a JSON value by itself,
        // e.g. {"type":2} becomes {"data":{"type":2}}.
        context.sendBroadcast(new Intent(action).addCategory(context.getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, "")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"data\":" + data + "}"));
        // The receiver runs on the main looper, and idling it here means the broadcast has been
        // handled before push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first fragment in the support manager's list that is an instance of type, or
     * null if none is added; callers dereference the result directly, so the fragment must already
     * be attached.
     */
    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Taps the first message row that shows the text; returns the screen it opens. */
    private static Intent openRow(MainActivity main, RecyclerView list, String text) {
        // Rows are reached one at a time: scrolling to position i and settling makes the
        // RecyclerView lay out that holder, because findViewHolderForAdapterPosition gives null
        // for positions not laid out.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            settle();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // Matching is by substring of the row's text and the first row in adapter order wins,
            // so the text must be specific enough to pick the intended row.
            if (row != null && texts(row.itemView).contains(text)) {
                row.itemView.performClick();
                return nextStarted(main);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    @Test
    public void messagesWithUnreadDotOpenTheirTargets() {
        // besides the seeded follows, likes, comments and tag invites: a like on a quick snap, a recommendation
        server.callAs("13800000004", "snap/like", Map.of("snap_id", "8"));
        server.callAs("13800000001", "flow/snap/recommend", Map.of("snap_id", "6"));
        MainActivity main = openMain("13800000003", "喵喵酱");
        View dot = main.findViewById(R.id.nav_msg_new_msg);
        // The dot starts hidden and only the type 2 push below is expected to show it.
        assertEquals(View.GONE, dot.getVisibility());
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":2}");
        assertEquals(View.VISIBLE, dot.getVisibility());

        main.findViewById(R.id.nav_msg).performClick();
        // Opening the message tab hides the dot asynchronously, so the test waits; msg_count is
        // then read with -1 as the default so that a missing key fails instead of passing as 0.
        waitFor(() -> dot.getVisibility() == View.GONE);
        assertEquals(0, PrefsHelper.getSessionPrefs(context).getInt("msg_count", -1));
        RecyclerView list = fragment(main, MessageListFragment.class).getView().findViewById(R.id.recycler_view);
        String shown = texts(list);
        // The first rows are compared as one joined string, so a change in row order or in the
        // fields a row shows breaks this check.
        assertTrue(shown, shown.startsWith("小鹿Lulu | 太棒了！ | 你的作品被推荐到发现 | "));

        // Each tap targets one kind of message: a plain snap opens PlayActivity with the list as
        // JSON, the like on snap 8 opens KpPlayActivity with Snap objects, a follow opens a
        // profile and a tag invite passes a Tag parcelable.
        Intent play = openRow(main, list, "太棒了！");
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("arg_snap_list_json").contains("\"snap_id\":\"6\""));
        Intent kp = openRow(main, list, "赞了你");
        assertEquals(KpPlayActivity.class.getName(), kp.getComponent().getClassName());
        // snapList is read as a serializable List, and its first Snap must be the liked snap 8.
        assertEquals("8", ((Snap) ((List<?>) kp.getSerializableExtra("snapList")).get(0)).snapId);
        assertTrue(openRow(main, list, "评论了你").getStringExtra("arg_snap_list_json").contains("\"snap_id\":\"2\""));
        Intent user = openRow(main, list, "关注了你");
        assertEquals(UserDetailsActivity.class.getName(), user.getComponent().getClassName());
        Intent tag = openRow(main, list, "#一起跳舞");
        assertEquals("1", ((Tag) tag.getParcelableExtra("tag")).id);
    }

    @Test
    public void pushesRaiseCountersBadgesAndFlags() {
        MainActivity main = openMain("13800000003", "喵喵酱");
        HomeFragment home = fragment(main, HomeFragment.class);
        // A type 3 and a type 1 push each add one to the home counter, so it shows 2, and both
        // also turn on the message dot of the bottom navigation.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":3}");
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":1}");
        TextView count = home.getView().findViewById(R.id.msg_count);
        assertEquals("2", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_msg_new_msg).getVisibility());

        // new snaps of followed users: on the home tab only its follow tab gets the dot, elsewhere the home nav too
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":0,\"flow\":\"follow\"}");
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.follow_new_msg).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.nav_home_new_msg).getVisibility());
        // After switching to the self tab, the same follow push is expected to light the home nav
        // dot, which stayed hidden while home was on screen.
        main.findViewById(R.id.nav_self).performClick();
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":0,\"flow\":\"follow\"}");
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_home_new_msg).getVisibility());

        // Pushes with do set to judge or vip and action 1 are expected to store that action under
        // the same key; reading with default 0 makes an unset key fail.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":0,\"do\":\"judge\",\"action\":1}");
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":0,\"do\":\"vip\",\"action\":1}");
        assertEquals(1, PrefsHelper.getSessionPrefs(context).getInt("judge", 0));
        assertEquals(1, PrefsHelper.getSessionPrefs(context).getInt("vip", 0));
    }

    /** The screens the receiver started since the last call, by class name (the launcher and the target, as a stack). */
    private Map<String, Intent> startedScreens() {
        // Keyed by class name, so two starts of the same screen keep only the later intent; the
        // logout test counts entries and relies on the two screens being different classes.
        Map<String, Intent> started = new HashMap<>();
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue and
        // the next call starts fresh.
        while ((intent = shadowOf((Application) context).getNextStartedActivity()) != null) {
            started.put(intent.getComponent().getClassName(), intent);
        }
        return started;
    }

    @Test
    public void bannedUserIsLoggedOut() {
        logIn("13800000003", "喵喵酱");
        // No activity is built here: the push alone must start exactly two screens, the launcher
        // and LogoutActivity.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":0,\"do\":\"bannedUser\"}");
        Map<String, Intent> started = startedScreens();
        assertEquals(2, started.size());
        assertTrue(started.containsKey(LaunchActivity.class.getName()));
        // LogoutActivity is built from the very intent the receiver started, so its extras are
        // present; once it runs, the stored access token must be empty and EntryActivity must be
        // started next.
        LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class, started.get(LogoutActivity.class.getName())).setup().get();
        settle();
        assertEquals("", PrefsHelper.getSessionPrefs(context).getString("access_token", ""));
        assertEquals(EntryActivity.class.getName(), nextStarted(logout).getComponent().getClassName());
    }

    @Test
    public void tappedNotificationOpensItsTarget() {
        server.callAs("13800000004", "snap/like", Map.of("snap_id", "8"));
        // Keeps the first message of each type from the server's list for 10003, so every opened
        // push below carries a real message body; putIfAbsent keeps the earliest one listed.
        Map<Integer, JsonObject> byType = new HashMap<>();
        for (JsonElement m : server.callAs("13800000003", "message/index", Map.of()).getAsJsonObject().getAsJsonArray("msg")) {
            byType.putIfAbsent(m.getAsJsonObject().get("type").getAsInt(), m.getAsJsonObject());
        }
        logIn("13800000003", "喵喵酱");

        // A type 1 message opens UserDetailsActivity on top of LaunchActivity, with its id extra
        // taken from the message's user.id.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, byType.get(1).toString());
        Map<String, Intent> started = startedScreens();
        assertTrue(started.containsKey(LaunchActivity.class.getName()));
        assertEquals(byType.get(1).getAsJsonObject("user").get("id").getAsString(),
                started.get(UserDetailsActivity.class.getName()).getStringExtra("id"));

        push(JPushInterface.ACTION_NOTIFICATION_OPENED, byType.get(3).toString());
        assertTrue(startedScreens().containsKey(PlayActivity.class.getName()));
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, byType.get(2).toString());
        assertEquals("8", ((Snap) ((List<?>) startedScreens().get(KpPlayActivity.class.getName())
                .getSerializableExtra("snapList")).get(0)).snapId);
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, byType.get(4).toString());
        assertEquals("1", ((Tag) startedScreens().get(TagDetailsActivity.class.getName()).getParcelableExtra("tag")).id);

        // logged out, a tapped notification only starts the app
        PrefsHelper.clearSession(context);
        // With the session cleared, the same type 1 payload may start only LaunchActivity;
        // comparing the whole key set fails if any target screen is started too.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, byType.get(1).toString());
        assertEquals(Collections.singleton(LaunchActivity.class.getName()), startedScreens().keySet());
    }
}
