// Stand-in for the GSY video player: the app-wide player functions the app calls.
package com.shuyu.gsyvideoplayer;

import android.content.Context;

import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

public class GSYVideoManager {
    private static final GSYVideoManager INSTANCE = new GSYVideoManager();
    private Context context;
    /** The player that opened a source last (the one playing, as the app has one at a time). */
    private GSYBaseVideoPlayer current;

    public static GSYVideoManager instance() {
        return INSTANCE;
    }

    public void initContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setCurrent(GSYBaseVideoPlayer player) {
        current = player;
    }

    /** Stops the player that plays now. */
    public void releaseMediaPlayer() {
        if (current != null) current.release();
        current = null;
    }

    public static void releaseAllVideos() {
        INSTANCE.releaseMediaPlayer();
    }

    /** Closes the full-screen player over [context]'s activity; true when there was one (the back key is used up). */
    public static boolean backFromWindowFull(Context context) {
        return GSYBaseVideoPlayer.backFromFull(context);
    }
}
