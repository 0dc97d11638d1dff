// Stand-in for the Qiniu PLDroid short video SDK (com.qiniu.pili.droid.shortvideo.PLMicrophoneSetting):
// not the real SDK. The app keeps the defaults, so it has no members.
package com.qiniu.pili.droid.shortvideo;

public class PLMicrophoneSetting {
}
