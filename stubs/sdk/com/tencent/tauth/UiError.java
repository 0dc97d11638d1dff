// Stand-in for the Tencent QQ open SDK (com.tencent.tauth.UiError): not the real SDK. The app only
// receives it in IUiListener.onError, which the stand-in never calls.
package com.tencent.tauth;

public class UiError {
}
