/*
 * Checks that, after the app starts under Robolectric, the API base URL, API version, QQ app id
 * and debug flag can be read from the normal preferences.
 */
package com.zallevex.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.zallevex.snap.prefs.AppConfig;
import com.zallevex.snap.prefs.PrefsHelper;

import org.junit.Test;

public class AppTest extends AppTestBase {

    @Test
    public void startCopiesManifestMetaDataIntoNormalPrefs() {
        SharedPreferences prefs = PrefsHelper.getNormalPrefs(context);
        assertEquals("http://127.0.0.1:18081/", prefs.getString("config_api_base_url", null));
        assertEquals("v1", prefs.getString("config_api_version", null));
        // the QQ app id is stored without its "tencent" prefix
        String qq = prefs.getString("config_qq_appid", "");
        // The assertion message shows the stored value whenever it is not all digits.
        assertTrue(qq, qq.matches("\\d+"));
        assertTrue(AppConfig.isDebug(context));
    }
}
