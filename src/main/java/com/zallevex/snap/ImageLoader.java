package com.zallevex.snap;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.e_2;

/**
 * Static entry points. The casts need the request manager for the given context to be an
 * AppRequestManager, or they throw ClassCastException.
 */
public final class ImageLoader {

    /**
     * Unlike the other methods, this one returns e_2 and is not cast.
     */
    public static e_2 with(Context context) {
        return e_2.a(context);
    }

    public static AppRequestManager withGlideManager(Context context) {
        return (AppRequestManager) e_2.b(context);
    }

    public static AppRequestManager with(Activity activity) {
        return (AppRequestManager) e_2.a(activity);
    }

    public static AppRequestManager with(FragmentActivity activity) {
        return (AppRequestManager) e_2.a(activity);
    }

    public static AppRequestManager with(Fragment fragment) {
        return (AppRequestManager) e_2.a(fragment);
    }

}
