/*
 * Shows a static statement layout and sets a dark status bar colour.
 */
package com.zallevex.snap.activity;

import android.graphics.Color;
import android.os.Bundle;

import ui.statusbar.StatusBarUtils;

import com.zallevex.snap.R;

public class StatementActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statement);

        StatusBarUtils.setStatusBarColor(context, Color.parseColor("#161820"));
    }
}
