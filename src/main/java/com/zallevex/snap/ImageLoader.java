/*
 * Static entry points that forward to Glide and cast the request manager to AppRequestManager. The
 * casts need Glide to be set up to create AppRequestManager instances; if it is not, each with
 * call throws ClassCastException.
 */
package com.zallevex.snap;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class ImageLoader {

    /**
     * Unlike the other methods, this one returns Glide and is not cast.
     */
    public static Glide get(Context context) {
        return Glide.get(context);
    }

    public static AppRequestManager with(Context context) {
        return (AppRequestManager) Glide.with(context);
    }

    public static AppRequestManager with(Activity activity) {
        return (AppRequestManager) Glide.with(activity);
    }

    public static AppRequestManager with(FragmentActivity activity) {
        return (AppRequestManager) Glide.with(activity);
    }

    public static AppRequestManager with(Fragment fragment) {
        return (AppRequestManager) Glide.with(fragment);
    }

}
