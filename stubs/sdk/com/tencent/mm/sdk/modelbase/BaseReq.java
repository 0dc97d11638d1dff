// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.modelbase.BaseReq): not the real SDK.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
