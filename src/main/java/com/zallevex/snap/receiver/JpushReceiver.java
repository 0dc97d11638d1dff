/*
 * Receives broadcasts from the JPush service and dispatches on the intent action. A custom message
 * updates session prefs flags or counters and sends in-app broadcasts; an opened notification
 * starts a task whose back stack is LaunchActivity with a screen chosen from the message on top.
 * Both paths turn the bundle's extra JSON into a Message2 through parseMessage, which reads its
 * "data" field with ApiClient's shared Gson. Type 0 carries an operation or a flow, types 1 to 6
 * and 8 refer to a user, snap or tag, and type 7 changes nothing; other actions are only logged.
 */
package com.zallevex.snap.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.zallevex.snap.activity.KpPlayActivity;
import com.zallevex.snap.activity.LaunchActivity;
import com.zallevex.snap.activity.LogoutActivity;
import com.zallevex.snap.activity.MainActivity;
import com.zallevex.snap.activity.PlayActivity;
import com.zallevex.snap.activity.TagDetailsActivity;
import com.zallevex.snap.activity.UserDetailsActivity;
import com.zallevex.snap.model.Message2;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom receiver containing
 * Jpush receiver for handling
 * JPush intent dispatched from JPush service.
 */
public class JpushReceiver extends BroadcastReceiver {
    
    /**
     * Every intent is logged with its extras before dispatch, so even unhandled actions leave a
     * trace.
     */
    @Override public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d("JPush", "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + describeExtras(bundle));
        
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d("JPush", "[MyReceiver] 接收Registration Id : " + regId);
            
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Log.d("JPush", "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
            // Only custom messages change app state; notification receipt below is just logged.
            handleMessage(context, bundle);
            
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Log.d("JPush", "[MyReceiver] 接收到推送下来的通知");
            int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            Log.d("JPush", "[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);
            
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Log.d("JPush", "[MyReceiver] 用户点击打开了通知");
            
            // Launch LaunchActivity first.
            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            // ACTION_MAIN with CATEGORY_LAUNCHER makes this look like a launch from the home
            // screen, which RESET_TASK_IF_NEEDED relies on to bring an existing task forward in
            // its reset state.
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setClass(context, LaunchActivity.class);
            // NEW_TASK is required because a receiver's Context is not an Activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            
            String token = PrefsHelper.getSessionPrefs(context).getString("access_token", null);
            // An empty token counts as logged out, so such a user gets only LaunchActivity.
            boolean isLoggedIn = (token != null && !token.isEmpty());
            
            if (isLoggedIn) {
                
                // Go to target Activity according to the private data in bundle.
                Message2 msg = parseMessage(bundle);
                // The type whitelist matches the counted types in handleMessage; type 0, type 7 or
                // an unparsable message falls through to the LaunchActivity-only fallback.
                if (msg != null && Arrays.asList(1, 2, 3, 4, 5, 6, 8).contains(msg.type)) {
                    // startActivities stacks the intents in order, so the target sits on top and
                    // Back returns to LaunchActivity.
                    if (msg.type == 1 && msg.user != null) {
                        // Launch target Activity.
                        context.startActivities(new Intent[] {
                            launchIntent, 
                            new Intent(context, UserDetailsActivity.class).putExtra("id", msg.user.id)
                        });
                        // Returning skips the fallback below, which would otherwise start
                        // LaunchActivity a second time.
                        return;
                    } else if ((msg.type == 2 || msg.type == 3 || msg.type == 6 || msg.type == 8) && msg.snap != null) {
                        // Snap type is compared as a string; a null type goes to the PlayActivity
                        // branch.
                        if ("2".equals(msg.snap.type)) {
                            // The extra is sent as a Serializable list, so the snap's class must
                            // be serializable for the intent to be delivered.
                            ArrayList snapList = new ArrayList<>();
                            snapList.add(msg.snap);
                            context.startActivities(new Intent[] {
                                launchIntent, 
                                new Intent(context, KpPlayActivity.class).putExtra("snapList", snapList)
                            });
                        } else {
                            context.startActivities(new Intent[] {
                                launchIntent, 
                                PlayActivity.buildSingleIntent(context, msg.snap, 0)
                            });
                        }
                        return;
                    } else if ((msg.type == 4 || msg.type == 5) && msg.tag != null) {
                        // If the object a type needs is null, say type 4 with no tag, no branch
                        // returns and control reaches the fallback.
                        context.startActivities(new Intent[] {
                            launchIntent, 
                            new Intent(context, TagDetailsActivity.class).putExtra("tag", msg.tag)
                        });
                        return;
                    }
                }
            }
            
            // Fallback of launching LaunchActivity.
            context.startActivity(launchIntent);
            
        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            Log.d("JPush", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
            
        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            // A missing connection extra is reported as disconnected.
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            Log.w("JPush", "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            
        } else {
            Log.d("JPush", "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }
    
    // Print all extras. json, custom extras data.
    private static String describeExtras(Bundle bundle) {
        // Builds one line per bundle key; the notification id and connection flag are read with
        // their own types, and the extra JSON is expanded into one line per top-level key, e.g.
        // {"data":…} gives "value: [data - …]".
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
                // An empty extra string skips that key entirely instead of trying to parse it.
                if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
                    Log.i("JPush", "This message has no Extra data");
                    continue;
                }
                
                try {
                    JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    Iterator<String> it =  json.keys();
                    
                    while (it.hasNext()) {
                        String myKey = it.next().toString();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " +json.optString(myKey) + "]");
                    }
                    
                } catch (JSONException e) {
                    // A parse failure drops only the extra's lines; the other keys are still
                    // described.
                    Log.e("JPush", "Get message extra JSON error!");
                }
                
            } else {
                // Keys holding a non-string value show as "null" here, since Bundle.getString
                // returns null on a type mismatch.
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }
    
    /**
     * One editor is shared by the flow and counter branches and committed in each, while
     * operations use their own editors; a null message does nothing.
     */
    private void handleMessage(Context context, Bundle bundle) {
        Message2 msg = parseMessage(bundle);
        
        if (msg != null) {
            SharedPreferences sp = PrefsHelper.getSessionPrefs(context);
            SharedPreferences.Editor spe = sp.edit();
            
            // An operation takes precedence over a flow; with both null, a type 0 message changes
            // nothing.
            if (msg.type == 0) {
                if (msg.operation != null) {
                    if ("judge".equals(msg.operation)) {
                        // apply updates the in-memory prefs at once and writes to disk in the
                        // background.
                        PrefsHelper.getSessionEditor(context).putInt("judge", msg.action).apply();
                    } else if ("vip".equals(msg.operation)) {
                        PrefsHelper.getSessionEditor(context).putInt("vip", msg.action).apply();
                    } else if ("bannedUser".equals(msg.operation)) {
                        // 被拉黑
                        // Launch LaunchActivity first.
                        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                        // Same launch intent as for an opened notification, so LogoutActivity ends
                        // up above LaunchActivity.
                        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        launchIntent.setClass(context, LaunchActivity.class);
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        
                        String token = PrefsHelper.getSessionPrefs(context).getString("access_token", null);
                        boolean isLoggedIn = (token != null && !token.isEmpty());
                        
                        // A logged-out user is not sent to LogoutActivity at all.
                        if (isLoggedIn) {
                            context.startActivities(new Intent[] {
                                launchIntent, 
                                new Intent(context, LogoutActivity.class)
                            });
                        }
                    }
                } else if (msg.flow != null) {
                    // 信息流.
                    if ("friend".equals(msg.flow)) {
                        // The friend flag and broadcast are skipped while tab 1 is showing.
                        if (MainActivity.currentTab != 1) {
                            spe.putBoolean("msg_has_new_follow_nav", true).commit();
                            context.sendBroadcast(new Intent(BroadcastActions.getFriendNavNewMsgAction(context)));
                        }
                    } else if ("follow".equals(msg.flow)) {
                        if (MainActivity.currentTab != 0) {
                            // With currentTab 2 both flags are set and both broadcasts sent; on
                            // tab 0 only the follow tab flag and its broadcast.
                            spe.putBoolean("msg_has_new_follow_tab", true);
                            spe.putBoolean("msg_has_new_home_nav", true);
                            // Committed before broadcasting so receivers reading the prefs already
                            // see the new flags.
                            spe.commit();
                            context.sendBroadcast(new Intent(BroadcastActions.getFollowTabNewMsgAction(context)));
                            context.sendBroadcast(new Intent(BroadcastActions.getHomeNavNewMsgAction(context)));
                        } else {
                            spe.putBoolean("msg_has_new_follow_tab", true);
                            spe.commit();
                            context.sendBroadcast(new Intent(BroadcastActions.getFollowTabNewMsgAction(context)));
                        }
                    }
                }
            } else if (Arrays.asList(1, 2, 3, 4, 5, 6, 8).contains(msg.type)) {
                // Read, add one, write: a stored count of 4 becomes 5, committed before the
                // broadcast tells listeners to refresh.
                spe.putInt("msg_count", sp.getInt("msg_count", 0) + 1).commit();
                context.sendBroadcast(new Intent(BroadcastActions.getHomeNewMsgAction(context)));
            }
        }
    }
    
    /**
     * Finds the JPush extra, parses it as JSON and builds a Message2 from its "data" field;
     * returns null when the extra is absent or empty, has no "data" key, or is not valid JSON.
     */
    private Message2 parseMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_EXTRA)) {
                if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
                    Log.i("JPush", "This message has no Extra data");
                    break;
                }
                
                try {
                    JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    Iterator<String> it =  json.keys();
                    
                    while (it.hasNext()) {
                        String myKey = it.next().toString();
                        if ("data".equals(myKey)) {
                            // optString returns a nested object as JSON text, so "data" works as
                            // either an embedded object or a JSON-encoded string, e.g.
                            // {"data":{"type":4}} yields a type 4 message.
                            return ApiClient.getGson().fromJson(json.optString(myKey), Message2.class);
                        }
                    }
                    
                } catch (JSONException e) {
                    Log.e("JPush", "Get message extra JSON error!");
                }
                
                // Only the extra key matters, so the scan stops here whether or not "data" was
                // found.
                break;
            }
        }
        return null;
    }
    
}
