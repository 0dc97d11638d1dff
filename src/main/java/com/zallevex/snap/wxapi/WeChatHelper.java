/*
 * Static helpers that build WeChat SDK requests: login sends an authorization request with the
 * snsapi_userinfo scope, and shareWebpage sends a webpage card, with the launcher icon as
 * thumbnail, to a chat session. Each call creates an IWXAPI with the app id from AppConfig and
 * shows a toast instead of sending when the WeChat client is not installed. Results arrive
 * asynchronously through WXEntryBaseActivity, which writes the login result into authCode.
 */
package com.zallevex.snap.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zallevex.snap.R;
import com.zallevex.snap.model.WechatUserResponse;
import com.zallevex.snap.prefs.AppConfig;
import com.zallevex.snap.util.ToastHelper;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WeChatHelper {

    /**
     * Set by WXEntryBaseActivity.onResp: the authorization code on success, and null after a
     * denial, a cancellation or any other error.
     */
    public static String authCode = null;
    public static WechatUserResponse.WechatUserInfo callback = null;

    /**
     * 微信开发平台授权登录
     */
    public static final void login(Context ctx) {
        // 微信api
        IWXAPI wxApi = WXAPIFactory.createWXAPI(ctx, AppConfig.getWeixinAppid(ctx), false);
        if (!wxApi.isWXAppInstalled()) {
            ToastHelper.showLongToast(ctx, "请先安装微信客户端");
        } else {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // state is the current time in milliseconds as a string, which gives each request its
            // own value.
            req.state = System.currentTimeMillis() + "";
            wxApi.sendReq(req);
        }
    }

    /**
     * 分享网页给微信好友
     *
     * @param webpageUrl 网页地址
     * @param title      url标题
     * @param content    内容
     */
    public static final void shareWebpage(Context context, String webpageUrl, String title, String content, int shareId) {

        // 微信api
        IWXAPI wxApi = WXAPIFactory.createWXAPI(context, AppConfig.getWeixinAppid(context), false);
        if (!wxApi.isWXAppInstalled()) {
            ToastHelper.showLongToast(context, "请先安装微信客户端");
        } else {
            // 初始化一个WXWebpageObject对象
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = webpageUrl;

            // 用WXWebpageObject对象初始化一个WXMediaMessage对象
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = content;

            Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            // The icon bitmap is encoded to PNG bytes and recycled in the same call, because it is
            // not used again.
            msg.thumbData = bitmapToBytes(thumb, true);

            // 构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            // WXSceneSession sends the card to a chat with a contact.
            req.scene = SendMessageToWX.Req.WXSceneSession;

            // 调用api接口发送数据到微信
            wxApi.sendReq(req);

        }
    }

    private static byte[] bitmapToBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100 here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (recycle) {
            // Recycling happens after compress has written every byte to the stream, so the
            // returned array is unaffected.
            bitmap.recycle();
        }
        byte[] bitmapBytes = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmapBytes;
    }

    /**
     * 用类型加当前时间生成transaction标识
     */
    private static String buildTransaction(final String type) {
        // Example: type "webpage" at time 1234 gives "webpage1234"; a null type gives only "1234".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) :
                type + System.currentTimeMillis();
    }

}
