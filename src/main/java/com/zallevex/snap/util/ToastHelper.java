/*
 * Shows short or long toasts and does nothing at all when the context is null; show and
 * showSuccess both produce a plain short toast.
 */
package com.zallevex.snap.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    public static void showShortToast(Context context, CharSequence msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showLongToast(Context context, CharSequence msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    public static void show(Context context, CharSequence msg) {
        showShortToast(context, msg);
    }

    /**
     * Looks exactly like any other short toast, with no extra success styling.
     */
    public static void showSuccess(Context context, CharSequence msg) {
        showShortToast(context, msg);
    }

}
