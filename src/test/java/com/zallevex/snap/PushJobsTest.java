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

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zallevex.snap.activity.MainActivity;
import com.zallevex.snap.fragment.MessageListFragment;
import com.zallevex.snap.service.PublishService;

import java.util.Map;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushJobsTest extends AppTestBase {

    private MainActivity openMain(String phone, String realname) {
        logIn(phone, realname);
        serveBinding(PublishService.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** A push as the JPush SDK hands it over: a broadcast to the app's receiver, the message under "data" of the extra JSON. */
    private void push(String action, String data) {
        context.sendBroadcast(new Intent(action).addCategory(context.getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, "")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"data\":" + data + "}"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void job8_messagesWithUnreadDot() {
        // others act on 喵喵酱's snaps: a follow, a like, a comment, a like on a quick snap, a recommendation
        server.callAs("13800000002", "relationship/follow", Map.of("member_id", "10003"));
        server.callAs("13800000002", "snap/like", Map.of("snap_id", "2"));
        server.callAs("13800000004", "snap/comment", Map.of("snap_id", "2", "content", "好可爱", "reply_id", "0"));
        server.callAs("13800000004", "snap/like", Map.of("snap_id", "8"));
        server.callAs("13800000001", "flow/snap/recommend", Map.of("snap_id", "6"));
        MainActivity main = openMain("13800000003", "喵喵酱");
        View dot = main.findViewById(R.id.nav_msg_new_msg);
        assertEquals(View.GONE, dot.getVisibility());
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":2}");
        assertEquals(View.VISIBLE, dot.getVisibility());

        main.findViewById(R.id.nav_msg).performClick();
        waitFor(() -> dot.getVisibility() == View.GONE);
        Fragment messages = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageListFragment) {
                messages = f;
            }
        }
        System.out.println("MSGS " + texts(messages.getView()));
        RecyclerView list = messages.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            settle();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row == null) continue;
            System.out.println("ROW " + i + " " + texts(row.itemView));
            row.itemView.performClick();
            Intent next = nextStarted(main);
            System.out.println("  -> " + next + " " + (next == null ? "" : next.getExtras()));
        }
    }
}
