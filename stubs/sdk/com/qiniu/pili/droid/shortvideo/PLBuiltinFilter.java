// Stand-in for the Qiniu PLDroid short video SDK (com.qiniu.pili.droid.shortvideo.PLBuiltinFilter):
// not the real SDK.
package com.qiniu.pili.droid.shortvideo;

public class PLBuiltinFilter {
    private final String name;
    private final String assetFilePath;

    PLBuiltinFilter(String name, String assetFilePath) {
        this.name = name;
        this.assetFilePath = assetFilePath;
    }

    public String getName() {
        return name;
    }

    public String getAssetFilePath() {
        return assetFilePath;
    }
}
