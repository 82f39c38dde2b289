// Stand-in for the GSY video player: the app-wide player functions the app calls.
package com.shuyu.gsyvideoplayer;

import android.content.Context;

import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

public class GSYVideoManager {
    /** Closes the full-screen player over [context]'s activity; true when there was one (the back key is used up). */
    public static boolean backFromWindowFull(Context context) {
        return GSYBaseVideoPlayer.backFromFull(context);
    }
}
