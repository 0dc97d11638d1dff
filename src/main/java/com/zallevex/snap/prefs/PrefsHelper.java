/*
 * Hands out the app's two private SharedPreferences files, one for lasting settings and one for
 * the signed-in session, so callers never build file names. Every editor call opens a new Editor,
 * so changes must be committed on that same Editor.
 */
package com.zallevex.snap.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    
    // Get.
    public static SharedPreferences getNormalPrefs(Context context) {
        return getPrefs(context, false);
    }
    public static SharedPreferences getSessionPrefs(Context context) {
        return getPrefs(context, true);
    }
    
    // Edit.
    public static SharedPreferences.Editor getNormalEditor(Context context) {
        return getEditor(context, false);
    }
    public static SharedPreferences.Editor getSessionEditor(Context context) {
        return getEditor(context, true);
    }
    
    // Aux.
    private static SharedPreferences getPrefs(Context context, boolean isSession) {
        // For package com.example.app the files are com.example.app.normal and
        // com.example.app.session.
        String name = context.getPackageName() + "." + (isSession ? "session" : "normal");
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
    private static SharedPreferences.Editor getEditor(Context context, boolean isSession) {
        return getPrefs(context, isSession).edit();
    }
    
    // Clearance.
    public static void clearSession(Context context) {
        // Wipes only the session file, synchronously; normal settings survive a logout.
        getSessionEditor(context).clear().commit();
    }
    
}
