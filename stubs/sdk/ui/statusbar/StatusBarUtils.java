// Stand-in for the status-bar helper library that the app imports as ui.statusbar.StatusBarUtils
// (and, in other versions of the app, as statusbar.util / lib.statusbar StatusBarUtils and
// StatusBar, and obfuscated b.a.a_2): not the real library; no registry serves it. One helper over
// the Window API, with the members the app calls.
package ui.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtils {
    private static final int LAYOUT_UNDER_BAR = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    private static final int HIDE_BAR = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static void setColor(Activity activity, int color) {
        setStatusBarColor(activity, color);
    }

    /** A bar of the given colour, with the content below it. */
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~(LAYOUT_UNDER_BAR | HIDE_BAR));
            window.setStatusBarColor(color);
        }
    }

    /** A transparent bar, with the content drawn under it. */
    public static void setTransparent(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(LAYOUT_UNDER_BAR);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * The home screen's style: the bar shown (again, after an immersive screen), transparent over
     * the content, with light icons.
     */
    public static void setStatusBarStyle(Activity activity) {
        setTransparent(activity);
    }

    /** Immersive hides the bar over a full-screen content until the user swipes it in. */
    public static void setImmersive(Activity activity, boolean immersive) {
        View decorView = activity.getWindow().getDecorView();
        if (immersive) {
            decorView.setSystemUiVisibility(LAYOUT_UNDER_BAR | HIDE_BAR);
        } else {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~HIDE_BAR);
        }
    }

    /**
     * For a collapsing header: the bar is transparent and the app bar reaches up under it; the
     * collapsing toolbar keeps its toolbar below the bar and paints the bar's area with color once
     * it has collapsed.
     */
    public static void applyColor(Activity activity, AppBarLayout appBarLayout, CollapsingToolbarLayout collapsingToolbar,
                                  Toolbar toolbar, int color) {
        setTransparent(activity);
        ViewCompat.setFitsSystemWindows(appBarLayout, true);
        ViewCompat.setFitsSystemWindows(collapsingToolbar, true);
        collapsingToolbar.setStatusBarScrimColor(color);
        ViewCompat.requestApplyInsets(appBarLayout);
    }
}
