/*
 * Reads the signed-in user from the session prefs file, either just the member id or a fresh
 * UserInfo with id, avatar and name.
 */
package com.zallevex.snap.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.zallevex.snap.model.UserInfo;

public class UserStorage {
    
    public static String getMemberId(Context context) {
        return PrefsHelper.getSessionPrefs(context).getString("member_id", null);
    }
    
    public static UserInfo getUser(Context context) {
        UserInfo user = new UserInfo();
        SharedPreferences prefs = PrefsHelper.getSessionPrefs(context);
        // Missing keys leave null fields; the UserInfo itself is always returned.
        user.id = prefs.getString("member_id", null);
        user.avatar = prefs.getString("avatar", null);
        user.name = prefs.getString("realname", null);
        return user;
    }
    
}
