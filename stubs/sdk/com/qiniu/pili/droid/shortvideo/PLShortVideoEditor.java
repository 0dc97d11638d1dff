// Stand-in for the Qiniu PLDroid short video SDK (com.qiniu.pili.droid.shortvideo.PLShortVideoEditor):
// not the real SDK. The stand-in codec cannot mix sound, so save() writes the destination file as a
// copy of the source followed by a record of the music mixed in (its file and length), in the plain
// format the stand-in recorder writes its sections in.
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.Locale;

public class PLShortVideoEditor {
    private final String srcPath;
    private final String dstPath;
    private String audioMixFile;

    public PLShortVideoEditor(Context context, String srcPath, String dstPath) {
        this.srcPath = srcPath;
        this.dstPath = dstPath;
    }

    public void setAudioMixFile(String path) {
        audioMixFile = path;
    }

    public void save(PLVideoSaveListener listener) {
        SaveJob saveJob = new SaveJob(Collections.singletonList(new File(srcPath)), dstPath, listener);
        if (audioMixFile != null) {
            saveJob.record = String.format(Locale.US, "stand-in audio mix: %s, %d bytes%n",
                    audioMixFile, new File(audioMixFile).length());
        }
        saveJob.start();
    }
}
