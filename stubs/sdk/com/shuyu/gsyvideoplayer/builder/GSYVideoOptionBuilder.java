// Stand-in for the GSY video player: collects a player's options and sets them on a player in build().
// Options about gestures, rotation and animation are kept but have nothing to act on here.
package com.shuyu.gsyvideoplayer.builder;

import android.view.View;

import com.shuyu.gsyvideoplayer.listener.LockClickListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

import java.util.Map;

/**
 * Collects player options through chained setters and applies them to a player in build(), which
 * ends with setUp so the player takes the URL, cache flag and title last. The rotation,
 * auto-full-size, lock-landscape, full-screen animation, touch-gesture, sound-touch and hide-key
 * options are stored but never reach the player in this stub, unlike the library's builder.
 */
public class GSYVideoOptionBuilder {
    protected String mUrl;
    protected String mVideoTitle = "";
    protected boolean mCacheWithPlay;
    protected boolean mStartAfterPrepared = true;
    protected boolean mNeedLockFull;
    protected boolean mRotateViewAuto = true;
    protected boolean mLockLand;
    protected boolean mAutoFullWithSize;
    protected boolean mShowFullAnimation = true;
    protected boolean mIsTouchWiget = true;
    protected boolean mIsTouchWigetFull = true;
    protected boolean mSounchTouch;
    protected boolean mHideKey = true;
    protected Map<String, String> mMapHeadData;
    protected VideoAllCallBack mVideoAllCallBack;
    protected LockClickListener mLockClickListener;
    protected View mThumbImageView;

    public GSYVideoOptionBuilder setUrl(String url) { mUrl = url; return this; }
    public GSYVideoOptionBuilder setVideoTitle(String title) { mVideoTitle = title; return this; }
    public GSYVideoOptionBuilder setCacheWithPlay(boolean cache) { mCacheWithPlay = cache; return this; }
    public GSYVideoOptionBuilder setStartAfterPrepared(boolean start) { mStartAfterPrepared = start; return this; }
    public GSYVideoOptionBuilder setNeedLockFull(boolean need) { mNeedLockFull = need; return this; }
    public GSYVideoOptionBuilder setRotateViewAuto(boolean auto) { mRotateViewAuto = auto; return this; }
    public GSYVideoOptionBuilder setLockLand(boolean land) { mLockLand = land; return this; }
    public GSYVideoOptionBuilder setAutoFullWithSize(boolean auto) { mAutoFullWithSize = auto; return this; }
    public GSYVideoOptionBuilder setShowFullAnimation(boolean show) { mShowFullAnimation = show; return this; }
    public GSYVideoOptionBuilder setIsTouchWiget(boolean touch) { mIsTouchWiget = touch; return this; }
    public GSYVideoOptionBuilder setIsTouchWigetFull(boolean touch) { mIsTouchWigetFull = touch; return this; }
    public GSYVideoOptionBuilder setSoundTouch(boolean soundTouch) { mSounchTouch = soundTouch; return this; }
    public GSYVideoOptionBuilder setHideKey(boolean hide) { mHideKey = hide; return this; }
    public GSYVideoOptionBuilder setMapHeadData(Map<String, String> headers) { mMapHeadData = headers; return this; }
    public GSYVideoOptionBuilder setVideoAllCallBack(VideoAllCallBack callBack) { mVideoAllCallBack = callBack; return this; }
    public GSYVideoOptionBuilder setLockClickListener(LockClickListener listener) { mLockClickListener = listener; return this; }
    public GSYVideoOptionBuilder setThumbImageView(View view) { mThumbImageView = view; return this; }

    /** Sets these options on [player] and gives it the URL; playing starts with startPlayLogic(). */
    public void build(GSYBaseVideoPlayer player) {
        player.setMapHeadData(mMapHeadData);
        player.setVideoAllCallBack(mVideoAllCallBack);
        player.setLockClickListener(mLockClickListener);
        player.setStartAfterPrepared(mStartAfterPrepared);
        player.setNeedLockFull(mNeedLockFull);
        player.setUp(mUrl, mCacheWithPlay, mVideoTitle);
        if (mThumbImageView != null && player instanceof StandardGSYVideoPlayer) ((StandardGSYVideoPlayer) player).setThumbImageView(mThumbImageView);
    }
}
