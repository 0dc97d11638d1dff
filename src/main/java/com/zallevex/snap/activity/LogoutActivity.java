package com.zallevex.snap.activity;

import android.os.Bundle;

import com.zallevex.snap.R;

import ui.statusbar.StatusBarUtils;

public class LogoutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);
        StatusBarUtils.setTransparent(context);
        // Logout runs straight away on creation, while this screen's layout is shown; a screen
        // recreated meanwhile leaves it to the logout already running.
        if (savedInstanceState == null) {
            LogoutHandler logoutHandler = new LogoutHandler(context);
            logoutHandler.logout();
        }
    }
}
