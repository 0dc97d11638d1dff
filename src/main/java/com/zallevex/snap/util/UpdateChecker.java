/*
 * Opens the update screen when the version code stored in app config is greater than the installed
 * app's own version code.
 */
package com.zallevex.snap.util;

import android.content.Intent;

import com.zallevex.snap.App;
import com.zallevex.snap.activity.BaseActivity;
import com.zallevex.snap.activity.UpdateActivity;
import com.zallevex.snap.prefs.AppConfig;

public class UpdateChecker {
    public static void checkForUpdate(BaseActivity activity) {
        int versionCode = AppConfig.getVersionCode(activity);
        App app = (App) activity.getApplication();
        // An equal or lower stored code does nothing; for example, stored 12 against installed 12
        // shows no update screen.
        if (versionCode > app.getVersionCode()) {
            activity.startActivity(new Intent(activity, UpdateActivity.class));
        }
    }
}
