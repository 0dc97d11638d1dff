/*
 * Entry activity that inherits all WeChat callback handling unchanged from WXEntryBaseActivity.
 */
package com.zallevex.snap.wxapi;

public class WXEntryActivity extends WXEntryBaseActivity {

    //微信分享回调用
}
