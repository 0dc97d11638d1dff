/*
 * Exercises search, profiles, following, friend requests and finding friends from contacts by
 * building activities under Robolectric against the test server, then reading screen text and
 * started intents. openMainTab and open build screens and settle them; shown, row and findText
 * locate views by their visible text, and clickPopupItem and clickMenu tap entries of the latest
 * popup window or dialog. Relations created by taps are checked on the server side through
 * server.follows and server.friends as well as on screen. PhoneBook serves a fixed contacts table
 * under the contacts authority for the contacts test.
 */
package com.zallevex.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.zallevex.snap.activity.FriendBActivity;
import com.zallevex.snap.activity.FriendSearchActivity;
import com.zallevex.snap.activity.HotStatementActivity;
import com.zallevex.snap.activity.MainActivity;
import com.zallevex.snap.activity.ReportActivity;
import com.zallevex.snap.activity.SearchActivity;
import com.zallevex.snap.activity.TagDetailsActivity;
import com.zallevex.snap.activity.TopListActivity;
import com.zallevex.snap.activity.UserDetailsActivity;
import com.zallevex.snap.activity.UserListActivity;
import com.zallevex.snap.fragment.UserDetailFragment;
import com.zallevex.snap.model.Tag;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.service.PublishService;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SocialJobsTest extends AppTestBase {

    /** Logged in as 喵喵酱 (10003): MainActivity, then the given tab. */
    private MainActivity openMainTab(int navId) {
        logIn("13800000003", "喵喵酱");
        serveBinding(PublishService.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // The tab is clicked only after the first settle, so the main screen has finished its
        // setup before switching.
        main.findViewById(navId).performClick();
        settle();
        return main;
    }

    /**
     * Builds the activity from the given intent, so extras of a captured started intent reach the
     * screen, and settles before returning it.
     */
    private static <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Reads the text under the content view only, leaving out the window decor; this joined text
     * is what the assertions compare.
     */
    private static String shown(android.app.Activity activity) {
        return texts(activity.findViewById(android.R.id.content));
    }

    /** The list row (a child of the RecyclerView) that shows the text. */
    private static View row(android.app.Activity activity, String text) {
        // Only the list's current child views are scanned, so a row must already be laid out to be
        // found; the error message includes the whole list text to show what was there.
        ViewGroup list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + ": " + texts(list));
    }

    /**
     * Settling after the tap means the results are on screen before the caller reads them.
     */
    private static void search(android.app.Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.search)).setText(text);
        activity.findViewById(R.id.search_btn).performClick();
        settle();
    }

    @Test
    public void searchUsersAndTagsWithHistory() {
        MainActivity main = openMainTab(R.id.nav_topic);
        main.findViewById(R.id.search).performClick();
        SearchActivity activity = open(SearchActivity.class, nextStarted(main));

        search(activity, "猫");
        // The tag result is expected with its participant count; tapping its row opens
        // TagDetailsActivity with a Tag parcelable whose name matches.
        assertTrue(shown(activity), shown(activity).contains("猫咪日常 | 1人参加"));
        row(activity, "猫咪日常").performClick();
        Intent tag = nextStarted(activity);
        assertEquals(TagDetailsActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("猫咪日常", tag.<Tag>getParcelableExtra("tag").name);

        // The user tab is selected before the next query, and the shown user's id 10002 comes back
        // as the id extra of the started profile screen.
        activity.findViewById(R.id.tab_user).performClick();
        settle();
        search(activity, "阿杰");
        assertTrue(shown(activity), shown(activity).endsWith("用户 | 阿杰 | 街舞 / 机械舞 | 粉丝：12002 | 1作品 | "));
        row(activity, "阿杰").performClick();
        assertEquals("10002", nextStarted(activity).getStringExtra("id"));

        // An empty query shows the history with the newest first: the user query made last comes
        // before the earlier tag query.
        search(activity, "");
        assertTrue(shown(activity), shown(activity).contains("搜索历史 | 阿杰 | 猫 |"));
        // Tapping a history entry's search_text view copies it back into the field and searches
        // again; on the user tab that query is expected to show the empty-result message.
        row(activity, "猫").findViewById(R.id.search_text).performClick();
        settle();
        assertEquals("猫", ((EditText) activity.findViewById(R.id.search)).getText().toString());
        assertTrue(shown(activity), shown(activity).contains("没有结果"));
    }

    @Test
    public void newSearchShowsOnlyItsOwnResults() {
        SearchActivity activity = open(SearchActivity.class, new Intent(context, SearchActivity.class));
        ((EditText) activity.findViewById(R.id.search)).setText("家常");
        activity.findViewById(R.id.search_btn).performClick();
        search(activity, "猫");
        waitFor(() -> shown(activity).contains("猫咪日常"));
        assertFalse(shown(activity), shown(activity).contains("家常菜"));
    }

    @Test
    public void emptySearchShowsHistoryOnly() {
        SearchActivity activity = open(SearchActivity.class, new Intent(context, SearchActivity.class));
        // A query of spaces is treated as a search with no results, while an empty query shows the
        // history, which must be empty here, so the blank query is not stored.
        search(activity, "   ");
        waitFor(() -> shown(activity).contains("没有结果"));
        search(activity, "");
        assertTrue(shown(activity), shown(activity).endsWith("搜索历史 | "));
    }

    @Test
    public void profileWithSnapsAndOtherUsersMenu() {
        MainActivity main = openMainTab(R.id.nav_self);
        // The header is matched as one joined string, so the expected counts follow the fixture
        // data for user 10003.
        assertTrue(shown(main), shown(main).contains("喵喵酱 | 两只猫的铲屎官 | 2 | 关注 | 2 | 粉丝 | 3 |"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.edit_btn).getVisibility());
        // the works grid shows each snap's likes, the news grid is empty
        waitFor(() -> shown(main).contains("作品 2 | 我的视频 0 | 1 | 2 | 你还没有视频 |"));

        // Another user's profile is built by id alone; 10001 is expected to show the mutual-follow
        // state with 10003.
        UserDetailsActivity other = open(UserDetailsActivity.class,
                new Intent(context, UserDetailsActivity.class).putExtra("id", "10001"));
        assertTrue(shown(other), shown(other).contains("互相关注 | 小鹿Lulu | 认证 平台编辑 | 记录每一天的小确幸 |"));
        waitFor(() -> shown(other).contains("作品 0 | 我的视频 1 | 1 | 还没有作品 |"));
        // the friend item of the menu is hidden by the code; others get report
        other.findViewById(R.id.more_btn).performClick();
        settle();
        // The menu is read from the latest popup window shown in the application, and exactly two
        // items are expected.
        assertEquals("举报 | 取消 | ", texts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()));
        clickPopupItem("举报");
        Intent report = nextStarted(other);
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        // A report of a user carries type 1 and that user's id as typeId.
        assertEquals(1, report.getIntExtra("type", 0));
        assertEquals("10001", report.getStringExtra("typeId"));
    }

    @Test
    public void hotStatementHintAfterADraftNamesTheFirstSnap() {
        // The saved draft and the show_add_topic_in_main_self_0 flag are set before the main
        // screen is built, so the works grid loads with them; its add_topic control is then tapped
        // at adapter position 1.
        server.callAs("13800000003", "draft/save", Map.of("snap_url", "d.mp4", "snap_avatar", "d.png", "snap_title", "草稿", "tag_id", ""));
        PrefsHelper.getSessionEditor(context).putBoolean("show_add_topic_in_main_self_0", true).commit();
        MainActivity main = openMainTab(R.id.nav_self);
        RecyclerView works = null;
        // If several UserDetailFragment instances are attached, the last one in the manager's list
        // is used.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserDetailFragment) {
                works = f.getView().findViewById(R.id.snap_recycler_view);
            }
        }
        // Copied into an effectively final local so the lambda below can capture it.
        RecyclerView grid = works;
        waitFor(() -> grid.getAdapter().getItemCount() >= 3);
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.add_topic).performClick();
        Intent statement = nextStarted(main);
        assertEquals(HotStatementActivity.class.getName(), statement.getComponent().getClassName());
        // The started HotStatementActivity must carry the snap_id of the first snap the server
        // lists for 10003.
        assertEquals(server.callAs("13800000003", "member/snaps/10003", Map.of()).getAsJsonObject().getAsJsonArray("snaps")
                .get(0).getAsJsonObject().get("snap_id").getAsString(), statement.getStringExtra("snap_id"));
    }

    /** Taps the item of the popup menu on screen that shows the text. */
    private static void clickPopupItem(String text) {
        // Walks up from the matching TextView to the view whose parent is an AdapterView, which is
        // the row, then clicks through performItemClick with its position and id, so the list's
        // item listener runs; a click on the text view itself would not reach that listener.
        View item = findText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
        while (!(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) item.getParent();
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void followUnfollowAndMakeFriend() {
        logIn("13800000003", "喵喵酱");
        UserDetailsActivity profile = open(UserDetailsActivity.class,
                new Intent(context, UserDetailsActivity.class).putExtra("id", "10004"));
        TextView follow = profile.findViewById(R.id.follow_btn);
        assertEquals("+关注", follow.getText().toString());
        // Each tap toggles the follow, checked both by the button label and on the server.
        follow.performClick();
        settle();
        assertEquals("互相关注", follow.getText().toString());
        assertTrue(server.follows("10003", "10004"));
        follow.performClick();
        settle();
        assertEquals("+关注", follow.getText().toString());
        assertFalse(server.follows("10003", "10004"));

        // a second author in the tag, so the board has a row with a follow button
        server.callAs("13800000004", "snap/publish", Map.of("type", "0", "tag_id", "1", "snap_url", "a.mp4", "snap_title", "跳一段"));
        // The board is opened as the board of tag 1, and only the row of 10004 is expected to
        // carry a follow button; tapping it makes 10003 follow 10004 on the server.
        TopListActivity board = open(TopListActivity.class, new Intent(context, TopListActivity.class)
                .putExtra("id", "1").putExtra("title", "#一起跳舞-人气榜").putExtra("is_tag", true));
        assertTrue(shown(board), shown(board).contains("阿杰 | 3 赞 | 老王做饭 | 0 赞 | +关注"));
        row(board, "老王做饭").findViewById(R.id.follow).performClick();
        settle();
        assertTrue(server.follows("10003", "10004"));

        FriendSearchActivity friends = open(FriendSearchActivity.class, new Intent(context, FriendSearchActivity.class));
        search(friends, "老王");
        // Friend search finds 10004 by name; tapping add_friend changes the label and makes the
        // two friends on the server.
        TextView add = row(friends, "老王做饭").findViewById(R.id.add_friend);
        assertEquals("＋好友", add.getText().toString());
        add.performClick();
        settle();
        assertEquals("已加好友", add.getText().toString());
        assertTrue(server.friends("10003", "10004"));
    }

    @Test
    public void followersAndFollowingLists() {
        logIn("13800000003", "喵喵酱");
        UserDetailsActivity profile = open(UserDetailsActivity.class,
                new Intent(context, UserDetailsActivity.class).putExtra("id", "10002"));
        // The fan and follow counters of 10002's profile each start a UserListActivity; the whole
        // screen text is compared, so row order and every shown field count.
        profile.findViewById(R.id.fan).performClick();
        UserListActivity fans = open(UserListActivity.class, nextStarted(profile));
        assertEquals("返回 | TA的粉丝 | 小鹿Lulu | 认证 平台编辑 | 互相关注 | 喵喵酱 | 两只猫的铲屎官 | ", shown(fans));
        profile.findViewById(R.id.follow).performClick();
        UserListActivity follows = open(UserListActivity.class, nextStarted(profile));
        assertEquals("返回 | TA关注的人 | 小鹿Lulu | 认证 平台编辑 | 互相关注 | ", shown(follows));
        // Tapping a row of the following list opens that user's profile, passing the id.
        row(follows, "小鹿Lulu").performClick();
        assertEquals("10001", nextStarted(follows).getStringExtra("id"));
    }

    @Test
    public void findFriendsFromContactsSearchAndInvite() {
        // The permission is granted and PhoneBook registered under the contacts authority before
        // any screen is built, so contact reads during setup find the table.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        MainActivity main = openMainTab(R.id.nav_self);
        main.findViewById(R.id.add_friend).performClick();
        FriendBActivity activity = open(FriendBActivity.class, nextStarted(main));
        // The contact whose number belongs to account 10004 is expected to appear with the
        // account's name, the contact's name and a follow button.
        assertTrue(shown(activity), shown(activity).contains("老王做饭 | 王师傅 | ＋关注"));
        row(activity, "王师傅").findViewById(R.id.follow).performClick();
        settle();
        assertTrue(server.follows("10003", "10004"));

        activity.findViewById(R.id.search_btn).performClick();
        FriendSearchActivity search = open(FriendSearchActivity.class, nextStarted(activity));
        search(search, "阿杰");
        assertTrue(shown(search), shown(search).contains("阿杰 | 街舞 / 机械舞 | 粉丝：2 | 1作品 | ＋好友"));

        // Each share item is picked from the latest dialog: the first is expected to start the
        // share entry activity, the second to report completion through a toast.
        activity.findViewById(R.id.wx_invite).performClick();
        settle();
        clickMenu("分享给微信好友");
        Intent wechat = nextStarted(activity);
        assertEquals("com.zallevex.snap.wxapi.WXEntryActivity", wechat.getComponent().getClassName());
        activity.findViewById(R.id.wx_invite).performClick();
        settle();
        clickMenu("分享给QQ好友");
        settle();
        assertEquals("onComplete", ShadowToast.getTextOfLatestToast());
    }

    private static void clickMenu(String item) {
        // A missing item makes findText return null, and the click then throws a
        // NullPointerException.
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        findText(menu, item).performClick();
        settle();
    }

    /**
     * Depth-first search, each parent before its children and children in index order; it compares
     * the whole text, not a substring, and returns null when nothing matches.
     */
    private static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void contactsPermissionDeniedShowsExplanation() {
        logIn("13800000003", "喵喵酱");
        FriendBActivity activity = open(FriendBActivity.class, new Intent(context, FriendBActivity.class));
        // With no permission granted, the screen requests it with request code 1; the test answers
        // that request as denied by calling onRequestPermissionsResult directly.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial shows the no_permission view and hides the list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_permission).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_view).getVisibility());
    }

    /** The phone book: one number of an account (10004, written the way phones show it), one of nobody, a contact without one. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query ignores uri, selection and sort order and returns the same three rows;
            // the columns come from the caller's projection, which must have exactly three entries
            // or addRow throws IllegalArgumentException.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{1, "+86 138-0000-0004", "王师傅"});
            cursor.addRow(new Object[]{2, "139 0000 0000", "张三"});
            cursor.addRow(new Object[]{3, null, "李四"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
