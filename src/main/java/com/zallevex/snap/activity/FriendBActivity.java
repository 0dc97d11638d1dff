/*
 * Matches the phone's address book against app accounts and lists the matches with follow buttons,
 * once READ_CONTACTS is granted. onResume checks the permission each time the screen returns. When
 * access is granted it calls loadContacts. After an earlier denial it shows the no-permission
 * panel. Otherwise it sends a request with code 1, which onRequestPermissionsResult completes with
 * the same two outcomes. loadContacts serializes phone rows through readPhoneContacts, posts them
 * to relationship/contacts/import, and replaces contacts, which ContactAdapter binds. Follow
 * buttons change the entry and the button at once and then post a follow or cancel request. The
 * share menu and QQ handling match FriendActivity's.
 */
package com.zallevex.snap.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zallevex.snap.R;
import com.zallevex.snap.dialog.BottomMenuDialog;
import com.zallevex.snap.model.UserSearchResponse;
import com.zallevex.snap.model.UserSearchResponse.UserEntry;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.QqShareHelper;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.prefs.AppConfig;
import com.zallevex.snap.prefs.UserStorage;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.EmptyItemProvider;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;
import com.zallevex.snap.wxapi.WeChatHelper;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import ui.statusbar.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no paging state: the whole address book is sent in one request, and the result replaces
 * contacts in one step.
 */
public class FriendBActivity extends BaseActivity implements BottomMenuDialog.OnMenuItemClickListener {

    /**
     * Panel shown in place of the list while contacts access is missing; the permission branches
     * toggle it opposite to the list.
     */
    private View noPermissionView;
    private CustomRecyclerView recyclerView;

    private ContactAdapter adapter;

    /**
     * Backing list for ContactAdapter. Each entry's name feeds the contact-name label and its user
     * the account details. Follow clicks change that user object in place.
     */
    private List<UserEntry> contacts = new ArrayList<>();

    /**
     * Stays null until the first QQ share calls getTencent; onDestroy releases it only if it was
     * created.
     */
    public Tencent tencent;
    /**
     * Receives QQ share results that onActivityResult forwards and shows a toast naming the
     * callback.
     */
    private IUiListener tencentListener = new IUiListener() {

        @Override
        public void onComplete(Object response) {
            ToastHelper.showShortToast(activity, "onComplete");
        }

        @Override
        public void onError(UiError e) {
            ToastHelper.showShortToast(activity, "onError");
        }

        @Override
        public void onCancel() {
            ToastHelper.showShortToast(activity, "onCancel");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_b);

        noPermissionView = findViewById(R.id.no_permission);
        // Hidden until onResume decides the permission state.
        noPermissionView.setVisibility(View.GONE);

        recyclerView = (CustomRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter = new ContactAdapter());
        adapter.setEmptyView(new EmptyItemProvider(R.layout.activity_friend_contact_empty));

        findViewById(R.id.open_permission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the general system Settings screen, where the user grants access by hand;
                // onResume checks the permission again on return.
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });

        findViewById(R.id.wx_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BottomMenuDialog.newInstance(new String[]{"分享给微信好友", "分享给QQ好友", "取消"}, "share_menu")
                        .show(getSupportFragmentManager(), "share_menu");
            }
        });

        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, FriendSearchActivity.class));
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        StatusBarUtils.setColor(activity, Color.parseColor("#161820"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Three outcomes. With access granted, contacts load at once. When
        // shouldShowRequestPermissionRationale is true (after an earlier denial), the panel is
        // shown instead of asking. Otherwise the system dialog opens with request code 1.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_CONTACTS)) {
                noPermissionView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        1);
            }
        } else {
            noPermissionView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            loadContacts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only request code 1, the one sent from onResume, is handled; other codes fall through
        // the switch.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    noPermissionView.setVisibility(View.GONE);
                    // Same view changes and load as the granted branch of onResume.
                    recyclerView.setVisibility(View.VISIBLE);

                    loadContacts();
                } else {
                    // permission denied
                    noPermissionView.setVisibility(View.VISIBLE);
                    // A denied or cancelled request (empty result arrays) leaves only the panel
                    // visible.
                    recyclerView.setVisibility(View.GONE);
                }
                return;
            }
        }
    }

    /**
     * Null from readPhoneContacts means no usable numbers, so no request is sent and only the
     * empty view is updated. On a fresh screen contacts is empty, so the empty item shows.
     */
    private void loadContacts() {
        String phoneList = readPhoneContacts(activity);
        if (phoneList != null) {
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<String, String>("contacts", phoneList));
            // The whole JSON array text is posted as a single form field named contacts.
            ApiClient.post(activity, UrlBuilder.build(activity, "relationship/contacts/import"), params,
                    new ApiClient.ApiCallback<UserSearchResponse>(UserSearchResponse.class) {
                        @Override
                        public void onSuccess(Context context, UserSearchResponse response) {
                            List<UserEntry> searchUsers = response.data.users;

                            // Replaces the list outright; a null users list becomes an empty one
                            // so getDataCount and the empty flag agree.
                            contacts = searchUsers == null ? new ArrayList<UserEntry>() : searchUsers;
                            adapter.notifyDataSetChanged();
                            // Set after each import from the new size; 0 matches shows the
                            // activity_friend_contact_empty item.
                            adapter.setEmptyVisible(contacts.isEmpty());
                        }
                    });
        } else {
            adapter.setEmptyVisible(contacts.isEmpty());
        }
    }

    /**
     * Builds one JSON object per phone row, not per contact. A contact with two numbers yields two
     * objects with the same identify value.
     */
    private String readPhoneContacts(Context context) {
        JsonArray phoneList = new JsonArray();
        ContentResolver cr = context.getContentResolver();
        //查询电话本中所有的电话号码
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

        // With no selection and no sort order, every phone row is read in provider order. The
        // projection fixes the column indexes: 0 is the contact id, 1 the number, 2 the display
        // name.
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, // Which columns to return
                null,       // WHERE clause.
                null,       // WHERE clause value substitution
                null);      // Sort order.

        // A null cursor leaves the array empty, so the method returns null.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int contactsId = cursor.getInt(0);
                String name = cursor.getString(2);
                String phone = cursor.getString(1);
                if (phone == null) {
                    continue;
                }
                // Spaces, dashes and plus signs are stripped, so "+86 138-0000" becomes
                // "861380000". A row with a null number is skipped above.
                phone = phone.replace(" ", "");
                phone = phone.replace("-", "");
                phone = phone.replace("+", "");

                JsonObject phoneInfo = new JsonObject();
                // The contact id is sent as a string. A row with id 12 and number 861380000
                // becomes an object with identify "12", its name and a one-element phones array.
                phoneInfo.addProperty("identify", contactsId + "");
                phoneInfo.addProperty("name", name);
                JsonArray phones = new JsonArray();
                phones.add(phone);
                phoneInfo.add("phones", phones);

                phoneList.add(phoneInfo);
            }
            cursor.close();
        }

        // Returns null rather than an empty JSON array when no rows were collected; loadContacts
        // treats null as nothing to send.
        return phoneList.size() > 0 ? phoneList.toString() : null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (tencent != null) {
            tencent.releaseResource();
        }
    }

    public Tencent getTencent(Context context) {
        if (tencent == null) {
            tencent = Tencent.createInstance(AppConfig.getQqAppid(context),
                    context.getApplicationContext());
        }
        return tencent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Tencent.onActivityResultData(requestCode, resultCode, data, tencentListener);
    }

    @Override
    public void onItemClick(int position, String text) {
        if (position == 0) {
            WeChatHelper.shareWebpage(activity, AppConfig.getWapUrl(activity) + "index/download",
                    "我发现一个专给北海人玩的小视频APP ^o^",
                    "来看看大北海精彩的生活百态，有趣的人，新鲜的事~", R.mipmap.ic_launcher);
        } else if (position == 1) {
            QqShareHelper.shareToQq(activity, getTencent(activity),
                    AppConfig.getWapUrl(activity) + "index/download",
                    "我发现一个专给北海人玩的小视频APP ^o^",
                    "来看看大北海精彩的生活百态，有趣的人，新鲜的事~",
                    tencentListener);
        }
    }

    /**
     * The follow button's look is derived from followed and followedBy on every bind, so state
     * changed by clicks carries over when rows are rebound.
     */
    private class ContactAdapter extends LoadMoreAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new ContactViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_friend_b_contact_user, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            UserEntry entry = contacts.get(position);

            ContactViewHolder viewHolder = (ContactViewHolder) holder;
            ImageLoader.loadAvatarForActivity(activity, entry.user.avatar, viewHolder.avatar);
            viewHolder.name.setText(entry.user.name);
            viewHolder.contactName.setText(entry.name);
            // A positive followed selects the grey off style, with the label chosen by followedBy.
            // Zero or negative selects the black on style with the add label.
            if (entry.user.followed > 0) {
                viewHolder.followButton.setTextColor(Color.parseColor("#c9c9ca"));
                viewHolder.followButton.setBackgroundResource(R.drawable.friend_add_btn_off);
                if (entry.user.followedBy > 0) {
                    viewHolder.followButton.setText("互相关注");
                } else {
                    viewHolder.followButton.setText("已关注");
                }
            } else {
                viewHolder.followButton.setTextColor(Color.parseColor("#000000"));
                viewHolder.followButton.setBackgroundResource(R.drawable.friend_add_btn_on);
                viewHolder.followButton.setText("＋关注");
            }
            // INVISIBLE keeps the row layout unchanged and takes no clicks when the entry's user
            // id equals the stored member id. entry.user.id must be non-null here.
            viewHolder.followButton.setVisibility(entry.user.id.equals(UserStorage.getMemberId(activity)) ?
                    View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public int getDataCount() {
            // Returns 0 while contacts is null.
            return contacts == null ? 0 : contacts.size();
        }

        private class ContactViewHolder extends RecyclerView.ViewHolder {

            public ImageView avatar;
            public TextView name;
            public TextView contactName;
            public Button followButton;

            public ContactViewHolder(View itemView) {
                super(itemView);
                avatar = (ImageView) itemView.findViewById(R.id.avatar);
                name = (TextView) itemView.findViewById(R.id.name);
                contactName = (TextView) itemView.findViewById(R.id.contact_name);
                followButton = (Button) itemView.findViewById(R.id.follow);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicks during a pending data-set change or a removal get NO_POSITION and
                        // are ignored.
                        int adapterPosition = getAdapterPosition();
                        if (adapterPosition != RecyclerView.NO_POSITION) {
                            startActivity(new Intent(activity, UserDetailsActivity.class)
                                    .putExtra("id", contacts.get(adapterPosition).user.id));
                        }
                    }
                });

                // The flag and the button are updated before the request is sent. The post gets a
                // null callback, so nothing here reacts to its result, and the local state stands
                // until the next import replaces contacts.
                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int adapterPosition = getAdapterPosition();
                        if (adapterPosition != RecyclerView.NO_POSITION) {
                            // Looked up by position at click time, so the change lands on the
                            // entry now shown in this row, not on the one bound when the holder
                            // was created.
                            final UserEntry user = contacts.get(adapterPosition);
                            if (user.user.followed > 0) {
                                // 处于已关注状态
                                user.user.followed = 0;
                                // Matches the unfollowed styling in onBindDataViewHolder; the two
                                // must be changed together.
                                followButton.setTextColor(Color.parseColor("#000000"));
                                followButton.setBackgroundResource(R.drawable.friend_add_btn_on);
                                followButton.setText("＋关注");

                                List<Pair<String, String>> params = new ArrayList<>();
                                params.add(new Pair<String, String>("member_id", user.user.id));
                                // member_id carries the target user's id for both cancel and
                                // follow.
                                ApiClient.post(activity, UrlBuilder.build(activity, "relationship/cancel"), params, null);
                            } else {
                                // 处于未关注状态
                                user.user.followed = 1;
                                // followed is set to 1 before styling, so a later bind shows the
                                // same followed look, with the label chosen by followedBy.
                                followButton.setTextColor(Color.parseColor("#c9c9ca"));
                                followButton.setBackgroundResource(R.drawable.friend_add_btn_off);
                                if (user.user.followedBy > 0) {
                                    followButton.setText("互相关注");
                                } else {
                                    followButton.setText("已关注");
                                }

                                List<Pair<String, String>> params = new ArrayList<>();
                                params.add(new Pair<String, String>("member_id", user.user.id));
                                ApiClient.post(activity, UrlBuilder.build(activity, "relationship/follow"), params, null);
                            }
                        }
                    }
                });
            }

        }
    }
}
