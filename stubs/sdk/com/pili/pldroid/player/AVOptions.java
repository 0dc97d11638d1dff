// Stand-in for the Qiniu PLDroid player (com.pili.pldroid.player.AVOptions): not the real SDK. The
// options are kept; the stand-in player decodes nothing, so codec and cache choices change nothing.
package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

public class AVOptions {
    private final Map<String, Object> options = new HashMap<>();

    public void setInteger(String key, int value) {
        options.put(key, value);
    }

    public void setString(String key, String value) {
        options.put(key, value);
    }
}
