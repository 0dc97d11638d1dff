/*
 * Builds the in-app broadcast action strings by appending a suffix to the package name and caches
 * each in a static field on first use. JpushReceiver sends with these actions, so any receiver
 * must take its filter action from here for the two sides to match.
 */
package com.zallevex.snap.receiver;

import android.content.Context;

public class BroadcastActions {
    
    private static String homeNewMsg;
    private static String homeNavNewMsg;
    private static String friendNavNewMsg;
    private static String followTabNewMsg;
    private static String kpUploadStatusRefresh;
    
    public static String getHomeNewMsgAction(Context context) {
        if (homeNewMsg == null) {
            // For package com.example.app this gives com.example.app.HOME_NEW_MSG; the Context
            // passed on the first call fixes the value for the process.
            homeNewMsg = context.getPackageName() + ".HOME_NEW_MSG";
        }
        return homeNewMsg;
    }
    
    public static String getHomeNavNewMsgAction(Context context) {
        if (homeNavNewMsg == null) {
            homeNavNewMsg = context.getPackageName() + ".HOME_NAV_NEW_MSG";
        }
        return homeNavNewMsg;
    }
    
    public static String getFriendNavNewMsgAction(Context context) {
        if (friendNavNewMsg == null) {
            friendNavNewMsg = context.getPackageName() + ".FRIEND_NAV_NEW_MSG";
        }
        return friendNavNewMsg;
    }
    
    public static String getFollowTabNewMsgAction(Context context) {
        if (followTabNewMsg == null) {
            followTabNewMsg = context.getPackageName() + ".FOLLOW_TAB_NEW_MSG";
        }
        return followTabNewMsg;
    }
    
    public static String getKpUploadStatusRefreshAction(Context context) {
        if (kpUploadStatusRefresh == null) {
            kpUploadStatusRefresh = context.getPackageName() + ".KP_UPLOAD_STATUS_REFRESH";
        }
        return kpUploadStatusRefresh;
    }
    
}
