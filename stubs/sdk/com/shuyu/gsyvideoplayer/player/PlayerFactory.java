// Stand-in for the GSY video player: which kernel new players use.
package com.shuyu.gsyvideoplayer.player;

import tv.danmaku.ijk.media.exo2.Exo2PlayerManager;

public class PlayerFactory {
    private static Class<? extends IPlayerManager> sPlayerManager;

    public static void setPlayManager(Class<? extends IPlayerManager> playManager) {
        sPlayerManager = playManager;
    }

    /** A new kernel of the chosen class (the ExoPlayer kernel until one is set). */
    public static IPlayerManager getPlayManager() {
        if (sPlayerManager == null) sPlayerManager = Exo2PlayerManager.class;
        try {
            return sPlayerManager.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
