// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi.WXAPIFactory): not the real SDK.
// Its IWXAPI plays the WeChat app too: WeChat counts as installed, and a request is answered as
// WeChat answers it, by starting the app's own <packageName>.wxapi.WXEntryActivity with the
// response in the intent, which handleIntent decodes there. A share is logged (tag "WXAPI") with
// its title and link, as WeChat would show them. The device has one WeChat user: an identity made
// once and kept in the app's own storage, which every auth code carries with a fresh nonce.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.util.UUID;

public class WXAPIFactory {
    private static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";
    private static final String EXTRA_AUTH_CODE = "_wxapi_sendauth_resp_token";
    private static final String EXTRA_AUTH_STATE = "_wxapi_sendauth_resp_state";

    /**
     * appId and checkSignature are ignored in this stub, unlike the WeChat SDK, whose API object
     * is bound to the app id it is given.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context);
    }

    private static class WXApi implements IWXAPI {
        private final Context context;

        WXApi(Context context) {
            this.context = context;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        /** This device's WeChat user, made at the first login. */
        private String identity() {
            SharedPreferences prefs = context.getSharedPreferences("wxapi_stub", Context.MODE_PRIVATE);
            String identity = prefs.getString("identity", null);
            if (identity == null) {
                identity = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("identity", identity).commit();
            }
            return identity;
        }

        /**
         * The user accepts: an auth request gets a fresh one-time code for this device's user and its
         * state back, a share request gets OK.
         */
        @Override
        public boolean sendReq(BaseReq req) {
            if (req instanceof SendMessageToWX.Req) {
                WXMediaMessage message = ((SendMessageToWX.Req) req).message;
                Log.i("WXAPI", "share to WeChat: " + message.title + " " + ((WXWebpageObject) message.mediaObject).webpageUrl);
            }
            Intent intent = new Intent()
                    .setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_COMMAND_TYPE, req.getType())
                    .putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK)
                    .putExtra(EXTRA_TRANSACTION, req.transaction);
            if (req instanceof SendAuth.Req) {
                intent.putExtra(EXTRA_AUTH_CODE, identity() + "." + UUID.randomUUID().toString().replace("-", ""));
                intent.putExtra(EXTRA_AUTH_STATE, ((SendAuth.Req) req).state);
            }
            context.startActivity(intent);
            // This stub never returns false, unlike the WeChat SDK, whose sendReq returns false
            // when the request cannot be handed to WeChat.
            return true;
        }

        /** Decodes a response intent made by sendReq; any other intent is not WeChat's. */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            BaseResp resp;
            switch (intent.getIntExtra(EXTRA_COMMAND_TYPE, 0)) {
                case SendAuth.TYPE:
                    SendAuth.Resp authResp = new SendAuth.Resp();
                    authResp.code = intent.getStringExtra(EXTRA_AUTH_CODE);
                    authResp.state = intent.getStringExtra(EXTRA_AUTH_STATE);
                    resp = authResp;
                    break;
                case SendMessageToWX.TYPE:
                    resp = new SendMessageToWX.Resp();
                    break;
                default:
                    return false;
            }
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            handler.onResp(resp);
            return true;
        }
    }
}
