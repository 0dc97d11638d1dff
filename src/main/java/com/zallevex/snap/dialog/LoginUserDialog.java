/*
 * Reads the JSON array stored under login_user each time the dialog is built and parses it into
 * LoginRequest objects with Gson. Each entry gets a label made from its name and phone. Tapping a
 * row passes the entry at that index to the attached activity, which must implement
 * UserSelectListener.
 */
package com.zallevex.snap.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zallevex.snap.prefs.LoginRequest;
import com.zallevex.snap.prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the recent logins kept under "login_user" in normal prefs, newest first; the one picked is
 * handed to the host activity.
 */
public class LoginUserDialog extends DialogFragment {

    private UserSelectListener listener;

    public static LoginUserDialog newInstance() {
        return new LoginUserDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing key falls back to an empty JSON array, which gives an empty list.
        String json = PrefsHelper.getNormalPrefs(getActivity()).getString("login_user", "[]");
        List<LoginRequest> users = new Gson().fromJson(json, new TypeToken<List<LoginRequest>>() {
        }.getType());
        // Gson returns null for an empty or blank string, so a null result is replaced by an empty
        // list.
        if (users == null) {
            users = new ArrayList<>();
        }
        // This final copy lets the click listener read the same list the labels came from, so
        // index which matches label index i.
        final List<LoginRequest> loginUsers = users;
        String[] labels = new String[loginUsers.size()];
        for (int i = 0; i < labels.length; i++) {
            LoginRequest user = loginUsers.get(i);
            // Without a name, the label is just the phone. Otherwise it is the name, two spaces,
            // then the phone: name "A" and phone "123" give "A  123".
            labels[i] = TextUtils.isEmpty(user.name) ? user.phone : user.name + "  " + user.phone;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle("选择账号")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onUserSelected(loginUsers.get(which));
                        }
                    }
                })
                .create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the activity is used as the listener, never a parent fragment. The cast throws
        // ClassCastException if the activity does not implement UserSelectListener.
        listener = (UserSelectListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface UserSelectListener {

        void onUserSelected(LoginRequest request);

    }
}
