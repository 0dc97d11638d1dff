package com.zallevex.snap;

import com.qiniu.android.common.AutoZone;
import com.qiniu.android.common.Zone;

import org.junit.Test;

public class QiniuProbeTmpTest extends AppTestBase {
    @Test
    public void probe() throws Exception {
        String token = server.callAs("13800000001", "config/qiniu/auth", new java.util.HashMap<>()).getAsJsonObject().get("auth").getAsString();
        System.out.println("PROBE token " + token + " parsed " + com.qiniu.android.storage.UpToken.parse(token));
        final boolean[] done = {false};
        new AutoZone(true, null).preQuery(token, new Zone.QueryHandler() {
            public void onSuccess() { System.out.println("PROBE zone ok"); done[0] = true; }
            public void onFailure(int reason) { System.out.println("PROBE zone fail " + reason); done[0] = true; }
        });
        for (int i = 0; i < 100 && !done[0]; i++) { settle(); }
        System.out.println("PROBE done " + done[0]);
    }
}
