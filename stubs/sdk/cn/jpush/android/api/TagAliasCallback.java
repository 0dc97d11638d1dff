// Stand-in for the JPush SDK (cn.jpush.android.api.TagAliasCallback): not the real SDK.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    /** code 0 is success. */
    void gotResult(int code, String alias, Set<String> tags);
}
