/*
 * Helpers for Robolectric tests of the player and its menus, built on the inherited context,
 * server, settle() and fetch(). Before each test the device is put on Wi-Fi. snap() reads a snap
 * from the inherited server's answer for the logged-in phone, and play() starts PlayActivity with
 * it through the activity's own intent builder. api() splits a path with a query string into the
 * path and the map that server.callAs takes. The menu helpers call settle() before they look and
 * after they tap; the view searches walk the tree depth-first, children in index order, and return
 * the first match or null.
 */
package com.zallevex.snap;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zallevex.snap.activity.PlayActivity;
import com.zallevex.snap.dialog.BottomMenuDialog;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.util.net.ApiClient;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The player and its menus, for the watch and manage job tests. */
public abstract class WatchTestBase extends AppTestBase {

    /** On Wi-Fi, so the player does not ask before using mobile data. */
    @Before
    public void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // JUnit runs a superclass @Before before those of subclasses, so subclass setup already
        // sees Wi-Fi. The arguments are detailed state, network type, subtype 0, available true
        // and state; from here on the shadow hands this info back from getActiveNetworkInfo.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The snap as a feed holds it. */
    protected Snap snap(String snapId) {
        // The "snap" member of the server's answer is parsed with the app's own Gson, so field
        // names map as the app maps them; if the answer has no "snap" member, get gives null and
        // fromJson returns null.
        return ApiClient.getGson().fromJson(api("snap/" + snapId).get("snap"), Snap.class);
    }

    protected PlayActivity play(String snapId) {
        return play(snap(snapId));
    }

    /** Opens the player as a feed does. */
    protected PlayActivity play(Snap snap) {
        // setup() drives the activity through create, start and resume; settle() then runs before
        // the activity is handed back. The 0 is passed as it stands to buildSingleIntent.
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, PlayActivity.buildSingleIntent(context, snap, 0)).setup().get();
        settle();
        return activity;
    }

    protected static Fragment player(PlayActivity activity) {
        // Gives whatever fragment sits in R.id.container, or null if none has been added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The data the stand-in server answers the logged-in account for the path (a bare list under "list"). */
    protected JsonObject api(String path) {
        // Each pair splits at its first '=', so "a=b=c" gives key a and value b=c. Values are not
        // URL-decoded, a repeated key keeps its last value, and a pair without '=' makes substring
        // throw. For example, "feed?page=2&size=10" calls the server with path "feed" and {page=2,
        // size=10}.
        Map<String, String> query = new HashMap<>();
        if (path.contains("?")) {
            for (String pair : path.substring(path.indexOf('?') + 1).split("&")) {
                query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            path = path.substring(0, path.indexOf('?'));
        }
        // An account that is not logged in has no "phone" in its session prefs, so the call is
        // made as "".
        JsonElement data = server.callAs(PrefsHelper.getSessionPrefs(context).getString("phone", ""), path, query);
        if (data.isJsonObject()) {
            return data.getAsJsonObject();
        }
        // A non-object answer is wrapped, so an array [a, b] comes back as {"list": [a, b]}.
        JsonObject o = new JsonObject();
        o.add("list", data);
        return o;
    }

    /** Taps the item of the open BottomMenuDialog. */
    protected static void clickMenuItem(FragmentManager fm, String title) {
        settle();
        for (Fragment f : fm.getFragments()) {
            if (f instanceof BottomMenuDialog) {
                // The title must match a TextView's text exactly. performClick fires only that
                // TextView's own click listener, not one set on a parent row.
                View item = find(f.getView(), title);
                if (item != null) {
                    item.performClick();
                    settle();
                    return;
                }
            }
        }
        // Also reached when no BottomMenuDialog is among the fragments at all.
        throw new AssertionError("no menu item " + title);
    }

    /** Taps the item of the open support PopupMenu (the player's "more" menu). */
    protected static void clickPopupItem(int itemId) {
        settle();
        // If the popup's content holds no ListView, findList gives null and the next line throws
        // NullPointerException.
        ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by id, not title, and the adapter's items must be MenuItems or the
            // cast fails.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // The null view is accepted by performItemClick, which hands the position and
                // adapter id to the list's item click listener.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("menu item not shown");
    }

    /** The titles the open support PopupMenu shows. */
    protected static String popupItems() {
        settle();
        ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every title, the last included, is followed by " | ", so two items read "A | B | "
            // and an empty menu gives "".
            sb.append(((MenuItem) list.getAdapter().getItem(i)).getTitle()).append(" | ");
        }
        return sb.toString();
    }

    /**
     * The root itself is checked first, then each child subtree in turn.
     */
    private static ListView findList(View root) {
        if (root instanceof ListView) {
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row (direct child of a RecyclerView) that shows the text. */
    protected static View row(View root, String text) {
        // Only rows the RecyclerView has laid out are its children, so a row scrolled out of view
        // is not found. If no direct child matches, the ViewGroup branch below still searches
        // inside the rows, which finds rows of nested lists.
        if (root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The TextView that shows exactly the text. */
    protected static View find(View root, String text) {
        // The comparison uses the text's toString, so styling is ignored but spaces and case must
        // match. Buttons are TextViews too and can match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Gives the message of the newest entry logged under the tag, or null if nothing was
        // logged under it.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    protected static String page(String url) throws Exception {
        // Bytes that are not valid UTF-8 become replacement characters rather than throwing.
        return new String(fetch(url), StandardCharsets.UTF_8);
    }
}
