/*
 * Thin helpers over the app's com.zallevex.snap.ImageLoader request builder, with the variant
 * chosen by host type: Context, Activity, FragmentActivity or Fragment. Most variants append a
 * fixed image-processing query to the URL and set a placeholder, and the avatar variants also set
 * an error drawable. Only the image and avatar variants check for a null or empty URL.
 */
package com.zallevex.snap.util;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.zallevex.snap.R;

import java.util.Locale;

public class ImageLoader {

    /**
     * For a null or empty URL, the default image resource itself is loaded so the view is not left
     * blank. Otherwise the same drawable shows only as a placeholder while loading, and no error
     * drawable is set.
     */
    public static void loadImage(FragmentActivity context, String url, ImageView imageView) {
        if (url == null || url.isEmpty()) {
            com.zallevex.snap.ImageLoader.with(context).load(R.drawable.image_default).into(imageView);
        } else {
            com.zallevex.snap.ImageLoader.with(context).load(url).placeholder(R.drawable.image_default).into(imageView);
        }
    }

    /**
     * For a null or empty URL, the default avatar is set directly and no request starts. The
     * height 150 is formatted with Locale.US so the digits stay ASCII on every device locale.
     */
    public static void loadAvatar(Context context, String url, ImageView imageView) {
        if (url == null || url.isEmpty()) {
            imageView.setImageResource(R.drawable.default_avatar);
        } else {
            com.zallevex.snap.ImageLoader.with(context).load(url + String.format(Locale.US, "?imageView2/0/h/%d", 150)).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).into(imageView);
        }
    }

    /**
     * Identical to loadAvatar except the loader is obtained from a FragmentActivity.
     */
    public static void loadAvatarForActivity(FragmentActivity context, String url, ImageView imageView) {
        if (url == null || url.isEmpty()) {
            imageView.setImageResource(R.drawable.default_avatar);
        } else {
            com.zallevex.snap.ImageLoader.with(context).load(url + String.format(Locale.US, "?imageView2/0/h/%d", 150)).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).into(imageView);
        }
    }

    /**
     * Despite the name, this loads an avatar: it uses the default avatar drawables and the same
     * height-150 query as loadAvatar, through the fragment.
     */
    public static void loadImageForFragment(Fragment fragment, String url, ImageView imageView) {
        if (url == null || url.isEmpty()) {
            imageView.setImageResource(R.drawable.default_avatar);
        } else {
            com.zallevex.snap.ImageLoader.with(fragment).load(url + String.format(Locale.US, "?imageView2/0/h/%d", 150)).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).into(imageView);
        }
    }

    /**
     * Callers must pass a non-null URL, since no check is made and null would be concatenated as
     * the text null.
     */
    public static void loadThumbnail(Activity context, String url, ImageView imageView) {
        loadThumbnailWithPlaceholder(context, url, imageView, R.drawable.image_default);
    }

    public static void loadThumbnailWithPlaceholder(Activity context, String url, ImageView imageView, int backgroundResId) {
        com.zallevex.snap.ImageLoader.with(context).load(url + "?imageMogr2/format/png/thumbnail/540x").placeholder(backgroundResId).into(imageView);
    }

    public static void loadThumbnailForFragment(Fragment fragment, String url, ImageView imageView) {
        loadThumbnailForFragmentWithPlaceholder(fragment, url, imageView, R.drawable.image_default);
    }

    /**
     * Fragment-hosted twin of loadThumbnailWithPlaceholder, with the same query and only a
     * placeholder set, no error drawable.
     */
    public static void loadThumbnailForFragmentWithPlaceholder(Fragment fragment, String url, ImageView imageView, int backgroundResId) {
        com.zallevex.snap.ImageLoader.with(fragment).load(url + "?imageMogr2/format/png/thumbnail/540x").placeholder(backgroundResId).into(imageView);
    }

}
