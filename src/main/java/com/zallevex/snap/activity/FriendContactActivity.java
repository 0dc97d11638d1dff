/*
 * Shows which of the phone's contacts have accounts. It reads phone numbers from the contacts
 * provider, posts them as JSON to the contacts-import endpoint and lists the users that come back.
 * onResume gates everything on the READ_CONTACTS permission: when it is granted it calls
 * loadContacts, and otherwise it either shows the permission panel or asks for the permission,
 * whose answer arrives in onRequestPermissionsResult. The contacts list is shared between the
 * network callback, which replaces it, and ContactAdapter, which reads it on every bind and click.
 * Each row can open a profile or send a friend request, marking the entry as added first.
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
import com.zallevex.snap.model.UserSearchResponse;
import com.zallevex.snap.prefs.UserStorage;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.EmptyItemProvider;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;

public class FriendContactActivity extends BaseActivity {
    private View permissionView;
    private CustomRecyclerView recyclerView;
    private ContactAdapter adapter;
    /**
     * Starts as an empty list rather than null so the isEmpty check in loadContacts works before
     * any response arrives; onSuccess swaps in the server's list instead of appending to it.
     */
    private List<UserSearchResponse.UserEntry> contacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_contact);

        permissionView = findViewById(R.id.no_permission);
        // Hidden until onResume or the permission result decides whether the panel or the list is
        // shown.
        permissionView.setVisibility(View.GONE);
        findViewById(R.id.open_permission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the main system settings screen rather than this app's own page, so the
                // user has to find the permission from there.
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });

        recyclerView = (CustomRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        adapter = new ContactAdapter();
        recyclerView.setAdapter(adapter);
        // loadContacts decides when this empty layout is used by calling setEmptyVisible after
        // each attempt.
        adapter.setEmptyView(new EmptyItemProvider(R.layout.activity_friend_contact_empty));

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ui.statusbar.StatusBarUtils.setColor(activity, Color.parseColor("#161820"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so coming back from settings with the permission granted loads
        // the list; every resume that has the permission also posts the contacts again.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true when the user has denied before without blocking further
            // prompts, so the panel with the settings button is shown instead of the system
            // dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
                permissionView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                // Request code 1 must match the case handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 1);
            }
        } else {
            permissionView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            loadContacts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted, so it takes the
                // same path as a denial and shows the panel.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                    loadContacts();
                } else {
                    permissionView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }

                break;
        }
    }

    private void loadContacts() {
        // A null result means no row had a phone number, so no request is sent.
        String jsonData = readContactsJson(activity);
        if (jsonData != null) {
            List<Pair<String, Object>> params = new ArrayList<>();
            params.add(new Pair<String, Object>("contacts", jsonData));
            ApiClient.post(activity, UrlBuilder.build(activity, "relationship/contacts/import"),
                    params, new ApiClient.ApiCallback<UserSearchResponse>(UserSearchResponse.class) {
                        @Override
                        public void onSuccess(Context context, UserSearchResponse r) {
                            List<UserSearchResponse.UserEntry> entries = r.data.users;
                            // A null users list becomes an empty one so the adapter count and the
                            // isEmpty check both work.
                            contacts = (entries == null ? new ArrayList<UserSearchResponse.UserEntry>() : entries);
                            adapter.notifyDataSetChanged();
                            adapter.setEmptyVisible(contacts.isEmpty());
                        }
                    });
        } else {
            // With no contacts to send, the empty view shows only if no earlier load has filled
            // the list.
            adapter.setEmptyVisible(contacts.isEmpty());
        }
    }

    // Returns null when no phone contacts were found.
    private String readContactsJson(Context context) {
        // Builds one JSON object per phone row, not per contact, so a contact with two numbers
        // appears twice with the same identify value and one number in each phones array.
        String result = null;
        JsonArray array = new JsonArray();

        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        };

        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            try {
            while (cursor.moveToNext()) {
                // Column indexes 0, 1 and 2 follow the projection order: contact id, number,
                // display name.
                final int identify = cursor.getInt(0);
                final String name = cursor.getString(2);
                String number = cursor.getString(1);
                // Rows without a number are skipped, so a provider that returns only such rows
                // gives a null result.
                if (number == null) {
                    continue;
                }
                // Only spaces, hyphens and plus signs are stripped; for example "+1 555-0100"
                // becomes "15550100", while brackets or dots stay.
                number = number.replace(" ", "");
                number = number.replace("-", "");
                number = number.replace("+", "");

                JsonObject obj = new JsonObject();
                // The contact id is sent as a JSON string, not a number.
                obj.addProperty("identify", identify + "");
                obj.addProperty("name", name);
                JsonArray numArray = new JsonArray();
                numArray.add(number);
                obj.add("phones", numArray);

                array.add(obj);
            }
            } finally {
                // The finally block closes the cursor even if reading a row throws.
                cursor.close();
            }
        }

        if (array.size() > 0) {
            result = array.toString();
        }
        return result;
    }

    /**
     * Reads the activity's contacts field directly, so it must be notified whenever that field is
     * replaced.
     */
    private class ContactAdapter extends LoadMoreAdapter {
        @Override
        public int getDataCount() {
            return contacts == null ? 0 : contacts.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int i) {
            return new ContactViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_friend_contact_user, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            UserSearchResponse.UserEntry user = contacts.get(i);
            ContactViewHolder holder = (ContactViewHolder) viewHolder;

            // The entry's own name goes to the contact-name view, and the nested account's name
            // goes to the main name view.
            ImageLoader.loadAvatarForActivity(activity, user.user.avatar, holder.avatar);
            holder.nameView.setText(user.user.name);
            holder.contactNameView.setText(user.name);
            // Any positive friendStatus counts as already added; zero or below gets the add style.
            if (user.user.friendStatus > 0) {
                holder.addFriendButton.setText("已加好友");
                holder.addFriendButton.setTextColor(Color.parseColor("#c9c9ca"));
                holder.addFriendButton.setBackgroundResource(R.drawable.friend_add_btn_off);
            } else {
                holder.addFriendButton.setText("＋好友");
                holder.addFriendButton.setTextColor(Color.parseColor("#000000"));
                holder.addFriendButton.setBackgroundResource(R.drawable.friend_add_btn_on);
            }
            // INVISIBLE rather than GONE keeps the row layout unchanged for the signed-in user's
            // own entry.
            holder.addFriendButton.setVisibility(user.user.id.equals(UserStorage.getMemberId(activity)) ? View.INVISIBLE : View.VISIBLE);
        }

        private class ContactViewHolder extends RecyclerView.ViewHolder {
            public ImageView avatar;
            public TextView nameView;
            public TextView contactNameView;
            public Button addFriendButton;

            public ContactViewHolder(View itemView) {
                super(itemView);

                avatar = (ImageView) itemView.findViewById(R.id.avatar);
                nameView = (TextView) itemView.findViewById(R.id.name);
                contactNameView = (TextView) itemView.findViewById(R.id.contact_name);
                addFriendButton = (Button) itemView.findViewById(R.id.add_friend);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns NO_POSITION while an adapter change is not
                        // yet laid out, so a tap in that window is ignored instead of indexing
                        // contacts with -1.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            startActivity(new Intent(activity, UserDetailsActivity.class)
                                    .putExtra("id", contacts.get(position).user.id));
                        }
                    }
                });

                addFriendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            UserSearchResponse.UserEntry user = contacts.get(position);
                            // An already-added entry opens the profile instead of sending another
                            // request.
                            if (user.user.friendStatus > 0) {
                                startActivity(new Intent(activity, UserDetailsActivity.class)
                                        .putExtra("id", user.user.id));
                            } else {
                                // The field change keeps the added style when this row is bound
                                // again, and the button is restyled at once rather than waiting
                                // for a rebind; post is given no callback.
                                user.user.friendStatus = 1;

                                addFriendButton.setText("已加好友");
                                addFriendButton.setTextColor(Color.parseColor("#c9c9ca"));
                                addFriendButton.setBackgroundResource(R.drawable.friend_add_btn_off);

                                List<Pair<String, Object>> params = new ArrayList<>();
                                params.add(new Pair<String, Object>("member_id", user.user.id));
                                ApiClient.post(activity, UrlBuilder.build(activity, "friend/build"), params, null);
                            }
                        }
                    }
                });
            }
        }
    }
}
