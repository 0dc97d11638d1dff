// Stand-in for Tencent MTA analytics (com.tencent.stat.MtaSDkException): not the real SDK.
package com.tencent.stat;

public class MtaSDkException extends Exception {
}
