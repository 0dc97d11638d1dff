// Stand-in for Tencent MTA analytics (com.tencent.stat.StatReportStrategy): not the real SDK.
package com.tencent.stat;

public enum StatReportStrategy {
    BATCH,
    APP_LAUNCH
}
