package com.zallevex.snap.dev.wxapi;

import com.zallevex.snap.wxapi.WXEntryBaseActivity;

/**
 * Weixin callback entrance for developing environment.
 */
public class WXEntryActivity extends WXEntryBaseActivity {
    
}
