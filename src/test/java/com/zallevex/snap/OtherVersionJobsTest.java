/*
 * Robolectric tests that start screens directly with an Intent holding only the extras each one
 * reads, with a seeded account logged in first, then tap views and poll with waitFor or settle
 * until the server's asynchronous answers land. Checks cover the screen (row texts joined with " |
 * ", toasts, visibility, activity results) and the test server's state, read back through
 * server.callAs, friends and follows. start builds a screen that needs no extras, row finds a list
 * child by its text, and grantLocation grants location access before a location screen is started.
 */
package com.zallevex.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zallevex.snap.activity.FriendActivity;
import com.zallevex.snap.activity.FriendContactActivity;
import com.zallevex.snap.activity.HighlightActivity;
import com.zallevex.snap.activity.InterestActivity;
import com.zallevex.snap.activity.LocationActivity;
import com.zallevex.snap.activity.MsgListActivity;
import com.zallevex.snap.activity.NearbyActivity;
import com.zallevex.snap.activity.PlayActivity;
import com.zallevex.snap.activity.TrackDetailsActivity;
import com.zallevex.snap.model.Highlight;
import com.zallevex.snap.service.DownloadService;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.net.HashUtils;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Screens of another version that nothing in the app starts: each runs when Android starts it with the extras it reads. */
public class OtherVersionJobsTest extends AppTestBase {

    /**
     * Builds the screen from an explicit Intent with no extras and runs the full setup (create,
     * start, resume, visible) before returning it. Screens that read extras are built inline in
     * their tests instead.
     */
    private <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(context, screen)).setup().get();
    }

    /** The list row that shows the text. */
    private static View row(RecyclerView list, String text) {
        // Only children that are currently attached are scanned, so a row scrolled out of view is
        // not found. The first child whose joined text contains the string is returned, so a
        // string shared by two rows picks the earlier child.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The message includes the whole list's text, so a failure shows what was actually
        // rendered.
        throw new AssertionError("no row shows " + text + " in " + texts(list));
    }

    private void grantLocation() {
        // Both fine and coarse location are granted. Every test that uses this calls it before it
        // starts the location screen.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void uploaderRenamesTheirTrack() {
        logIn("13800000002", "阿杰");
        serveBinding(DownloadService.class);
        TrackDetailsActivity details = Robolectric.buildActivity(TrackDetailsActivity.class,
                new Intent(context, TrackDetailsActivity.class).putExtra("id", "5")).setup().get();
        // The title only appears once the track has loaded from the server, so the edit button is
        // not tapped on an empty page.
        waitFor(() -> texts(details.getWindow().getDecorView()).contains("阿杰的节拍"));
        details.findViewById(R.id.edit_title).performClick();
        // The dialog is committed as a fragment transaction; without settling, findFragmentByTag
        // below would not find it yet.
        settle();
        DialogFragment dialog = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("edit_title");
        ((TextView) dialog.getView().findViewById(R.id.title)).setText("阿杰的新节拍");
        dialog.getView().findViewById(R.id.confirm_btn).performClick();
        // The "保存成功" toast marks the server's answer to the save, so the server is only read after
        // the rename has been sent.
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The track is read back from the server as the same account, which proves that the rename
        // reached the server and not only the screen.
        assertEquals("阿杰的新节拍", server.callAs("13800000002", "track/5", Collections.emptyMap())
                .getAsJsonObject().get("track_title").getAsString());
        assertTrue(texts(details.getWindow().getDecorView()).contains("阿杰的新节拍"));
    }

    @Test
    public void trackDetailsReportAFailedDownload() throws Exception {
        logIn("13800000002", "阿杰");
        serveBinding(DownloadService.class);
        TrackDetailsActivity details = Robolectric.buildActivity(TrackDetailsActivity.class,
                new Intent(context, TrackDetailsActivity.class).putExtra("id", "5")).setup().get();
        waitFor(() -> texts(details.getWindow().getDecorView()).contains("阿杰的节拍"));
        // the file can't be written: a folder stands where the download goes
        String url = server.callAs("13800000002", "track/5", Collections.emptyMap()).getAsJsonObject().get("track_url").getAsString();
        // The directory's name is the URL's hash plus ".mp3.tmp" in the music folder, so it must
        // match the path the download writes to for the write to fail. mkdirs also creates the
        // music folder if it is missing.
        new File(StorageUtils.getMusicDir(context), HashUtils.hash(url) + ".mp3.tmp").mkdirs();
        Application app = (Application) context;
        // Clearing first means the next peek sees only the service started by the tap.
        shadowOf(app).clearStartedServices();
        details.findViewById(R.id.avatar).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // Robolectric only records started services; running them here makes the download actually
        // execute and hit the blocked path.
        runStartedServices();
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the loading indicator is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void friendListThenContactsAddAFriend() {
        logIn("13800000001", "小鹿Lulu");
        FriendActivity friends = start(FriendActivity.class);
        RecyclerView friendList = friends.findViewById(R.id.recycler_view);
        // Each row's texts are joined with " | ", so this row is the name followed by the dance
        // style shown for that friend.
        waitFor(() -> texts(friendList).contains("阿杰 | 街舞 / 机械舞"));

        friends.findViewById(R.id.contact_invite).performClick();
        // The Intent the friend list fired on the invite tap is reused to build the contacts
        // screen, so that screen gets exactly the extras the list passed.
        Intent intent = nextStarted(friends);
        // The phone-book provider from SocialJobsTest is registered under the contacts authority,
        // and READ_CONTACTS is granted, both before the contacts screen is created and queries
        // them.
        Robolectric.setupContentProvider(SocialJobsTest.PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS);
        FriendContactActivity contacts = Robolectric.buildActivity(FriendContactActivity.class, intent).setup().get();
        RecyclerView list = contacts.findViewById(R.id.recycler_view);
        // The expected row holds the contact's name, the matching app nickname and the add
        // button's label.
        waitFor(() -> texts(list).contains("老王做饭 | 王师傅 | ＋好友"));
        TextView add = row(list, "老王做饭").findViewById(R.id.add_friend);
        add.performClick();
        // The label changes as soon as the button is tapped, while the friendship on the server is
        // only polled afterwards.
        assertEquals("已加好友", add.getText().toString());
        waitFor(() -> server.friends("10001", "10004"));
    }

    @Test
    public void pickInterestAndFollowARecommendedUser() {
        logIn("13800000004", "老王做饭");
        InterestActivity interest = start(InterestActivity.class);
        RecyclerView categories = interest.findViewById(R.id.category_recycler_view);
        // equals, not contains: the categories must be exactly these four in this order, and the
        // trailing " | " is part of what texts returns.
        waitFor(() -> texts(categories).equals("舞蹈 | 搞笑 | 萌宠 | 美食 | "));
        row(categories, "舞蹈").performClick();
        RecyclerView users = interest.findViewById(R.id.recycler_view);
        waitFor(() -> texts(users).contains("阿杰 | 舞蹈 | ＋关注"));
        TextView follow = row(users, "阿杰").findViewById(R.id.follow);
        follow.performClick();
        assertEquals("已关注", follow.getText().toString());
        // The follow is only recorded on the server asynchronously, so it is polled.
        waitFor(() -> server.follows("10004", "10002"));
    }

    @Test
    public void setAHighlightOnOwnSnap() {
        logIn("13800000003", "喵喵酱");
        HighlightActivity highlight = Robolectric.buildActivity(HighlightActivity.class,
                new Intent(context, HighlightActivity.class).putExtra("snap_id", "2")).setup().get();
        RecyclerView tags = highlight.findViewById(R.id.recycler_view);
        waitFor(() -> texts(tags).equals("搞笑 | 高能 | 暖心 | 技术流 | "));
        row(tags, "高能").performClick();
        highlight.findViewById(R.id.confirm).performClick();
        // Tapping confirm finishes the screen with its result, so the result is read only after
        // isFinishing becomes true.
        waitFor(highlight::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(highlight).getResultCode());
        // The result carries a serializable list of Highlight, and its first element is the tag
        // that was tapped.
        List<?> picked = (List<?>) shadowOf(highlight).getResultIntent().getSerializableExtra("highlights");
        assertEquals("高能", ((Highlight) picked.get(0)).name);
    }

    @Test
    public void locationPickerShowsTheLocationError() {
        logIn("13800000003", "喵喵酱");
        grantLocation();
        LocationActivity location = start(LocationActivity.class);
        // the served AMap client has no network, cell or Wi-Fi data here: it reports error 13
        for (int i = 0; i < 30 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
        // The toast text is also the assertion message, so a different toast is shown on failure;
        // startsWith allows more text after the code.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("定位失败\n错误码:13\n"));
        // On the error the content stays INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, location.findViewById(R.id.content_container).getVisibility());
    }

    @Test
    public void nearbySnapsAroundTheFix() {
        logIn("13800000003", "喵喵酱");
        grantLocation();
        NearbyActivity nearby = start(NearbyActivity.class);
        // The fix is pushed through the shadow LocationManager only after setup, so it reaches
        // whatever listener the screen registered while starting.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.54);
        here.setLongitude(113.94);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        RecyclerView grid = nearby.findViewById(R.id.snap_recycler_view);
        // nearest first, with the distance from the fix
        waitFor(() -> texts(grid).startsWith("橘猫的午睡 | 喵喵酱 | 210m | 机械舞教学第一课 #一起跳舞 | 阿杰 | 1.2km | "));
        row(grid, "橘猫的午睡").performClick();
        // Tapping a tile starts PlayActivity.
        assertEquals(PlayActivity.class.getName(), nextStarted(nearby).getComponent().getClassName());
    }

    @Test
    public void nearbySnapsLoadWhenTheScreenComesBackBeforeAFix() {
        logIn("13800000003", "喵喵酱");
        grantLocation();
        ActivityController<NearbyActivity> nearby = Robolectric.buildActivity(NearbyActivity.class, new Intent(context, NearbyActivity.class)).setup();
        // The screen goes through pause, stop, restart and resume before any fix exists; the fix
        // afterwards must still load the grid.
        nearby.pause().stop().restart().resume();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.54);
        here.setLongitude(113.94);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        RecyclerView grid = nearby.get().findViewById(R.id.snap_recycler_view);
        waitFor(() -> texts(grid).startsWith("橘猫的午睡 | 喵喵酱 | 210m | "));
    }

    @Test
    public void standAloneMessageList() {
        logIn("13800000003", "喵喵酱");
        MsgListActivity messages = start(MsgListActivity.class);
        RecyclerView list = messages.findViewById(R.id.recycler_view);
        // The row shows who replied, the kind of message and the reply text.
        waitFor(() -> texts(list).contains("阿杰 | 回复了你 | 谢谢支持～"));
        View back = messages.findViewById(R.id.back_btn);
        // The back button is visible when this screen is started on its own, and tapping it
        // finishes the screen.
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertTrue(messages.isFinishing());
    }
}
