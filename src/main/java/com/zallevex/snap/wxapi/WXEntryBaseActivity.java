/*
 * Receives results from the WeChat SDK: each incoming intent, whether at creation or on
 * re-delivery, goes to handleIntent, which calls back onReq or onResp. For a login (SendAuth)
 * response, it stores the authorization code in WeChatHelper.authCode on success and sets it to
 * null for denial, cancellation or any other error code. The activity finishes after every
 * response, and the static field is the only place the result is kept.
 */
package com.zallevex.snap.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zallevex.snap.prefs.AppConfig;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryBaseActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.getWeixinAppid(this), false);

        wxApi.handleIntent(this.getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest delivery when this activity instance
        // is reused.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        baseReq.getType();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp sendResp = (SendAuth.Resp) resp;
            // Only ERR_OK produces a code; every other error code sets authCode to null, so a code
            // from an earlier login does not survive a failed one.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    WeChatHelper.authCode = null;
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    WeChatHelper.authCode = null;
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    WeChatHelper.authCode = sendResp.code;
                    break;
                default:
                    WeChatHelper.authCode = null;
                    break;
            }

        } else if (resp instanceof SendMessageToWX.Resp) {

        }


        // Finishing after every response, including share responses, closes this activity as soon
        // as the SDK has delivered its result.
        finish();
    }
}
