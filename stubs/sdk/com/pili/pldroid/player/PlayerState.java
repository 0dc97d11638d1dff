// Stand-in for the Qiniu PLDroid player (com.pili.pldroid.player.PlayerState): not the real SDK.
package com.pili.pldroid.player;

public enum PlayerState {
    IDLE,
    PREPARING,
    PREPARED,
    PLAYING,
    PAUSED,
    COMPLETED,
    ERROR,
    DESTROYED
}
