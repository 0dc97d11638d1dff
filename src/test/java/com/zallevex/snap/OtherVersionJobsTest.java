package com.zallevex.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zallevex.snap.activity.FriendActivity;
import com.zallevex.snap.activity.FriendContactActivity;
import com.zallevex.snap.activity.HighlightActivity;
import com.zallevex.snap.activity.InterestActivity;
import com.zallevex.snap.activity.LocationActivity;
import com.zallevex.snap.activity.MsgListActivity;
import com.zallevex.snap.activity.NearbyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Screens of another version that nothing in the app starts: each runs when Android starts it with the extras it reads. */
public class OtherVersionJobsTest extends AppTestBase {

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private String shown(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    @Test
    public void friendListAndContacts() {
        logIn("13800000001", "小鹿Lulu");
        FriendActivity friends = start(FriendActivity.class, new Intent(context, FriendActivity.class));
        settle();
        System.out.println("FRIENDS " + shown(friends));
        friends.findViewById(R.id.contact_invite).performClick();
        Intent intent = nextStarted(friends);
        Robolectric.setupContentProvider(SocialJobsTest.PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS);
        FriendContactActivity contacts = start(FriendContactActivity.class, intent);
        settle();
        System.out.println("CONTACTS " + shown(contacts));
    }

    @Test
    public void interests() {
        logIn("13800000004", "老王做饭");
        InterestActivity interest = start(InterestActivity.class, new Intent(context, InterestActivity.class));
        settle();
        System.out.println("INTEREST " + shown(interest));
    }

    @Test
    public void highlight() {
        logIn("13800000003", "喵喵酱");
        HighlightActivity h = start(HighlightActivity.class, new Intent(context, HighlightActivity.class).putExtra("snap_id", "2"));
        settle();
        System.out.println("HIGHLIGHT " + shown(h));
    }

    @Test
    public void location() {
        logIn("13800000003", "喵喵酱");
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationActivity l = start(LocationActivity.class, new Intent(context, LocationActivity.class));
        for (int i = 0; i < 40 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            settle();
        }
        System.out.println("SERVICES " + shadowOf((Application) context).peekNextStartedService());
        System.out.println("LOCATION " + shown(l) + " toast " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nearby() {
        logIn("13800000003", "喵喵酱");
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        NearbyActivity n = start(NearbyActivity.class, new Intent(context, NearbyActivity.class));
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(21.48);
        here.setLongitude(109.12);
        here.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        settle();
        System.out.println("NEARBY " + shown(n) + " toast " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void msgList() {
        logIn("13800000003", "喵喵酱");
        MsgListActivity m = start(MsgListActivity.class, new Intent(context, MsgListActivity.class));
        settle();
        System.out.println("MSGLIST " + shown(m));
    }
}
