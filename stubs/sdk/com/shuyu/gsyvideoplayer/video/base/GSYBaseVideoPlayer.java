// Stand-in for the GSY video player (com.shuyu:gsyvideoplayer, not served by the registry): a
// renderer that decodes nothing. It holds the URL and its headers, opens the source when asked to
// play (an answer 2xx = prepared, anything else = error) and reports the states and callbacks the
// app listens for; full screen is a second player of the same class over the activity's content.
package com.shuyu.gsyvideoplayer.video.base;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.FrameLayout;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.LockClickListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public abstract class GSYBaseVideoPlayer extends FrameLayout {
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_ERROR = 7;
    /** The id of the full-screen player in the activity's content. */
    public static final int FULLSCREEN_ID = 0x7e0a0001;
    /** The id of the small-window player in the activity's content. */
    public static final int SMALL_ID = 0x7e0a0002;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected int mCurrentState = -1;
    protected String mUrl;
    protected String mOriginUrl;
    protected String mTitle = "";
    protected boolean mCache;
    protected boolean mStartAfterPrepared = true;
    protected boolean mNeedLockFull;
    protected boolean mIfCurrentIsFullscreen;
    protected Map<String, String> mMapHeadData = new HashMap<>();
    protected VideoAllCallBack mVideoAllCallBack;
    protected LockClickListener mLockClickListener;
    /** Bumped by each start and release, so a late answer for an older start is dropped. */
    private int mOpenCount;

    public GSYBaseVideoPlayer(Context context) {
        this(context, (AttributeSet) null);
    }

    public GSYBaseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GSYBaseVideoPlayer(Context context, Boolean fullFlag) {
        this(context);
        mIfCurrentIsFullscreen = fullFlag;
    }

    /** Builds the player's views; the subclasses add their controls. */
    protected void init(Context context) {
    }

    /** A layout with the player's views (by their standard ids), or 0 to build them in code. */
    public int getLayoutId() {
        return 0;
    }

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        mOriginUrl = url;
        mUrl = url;
        mCache = cacheWithPlay;
        mTitle = title == null ? "" : title;
        setStateAndUi(CURRENT_STATE_NORMAL);
        return true;
    }

    public void setMapHeadData(Map<String, String> headers) {
        mMapHeadData = headers == null ? new HashMap<>() : headers;
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) { mVideoAllCallBack = callBack; }

    public void setLockClickListener(LockClickListener listener) { mLockClickListener = listener; }

    public void setStartAfterPrepared(boolean start) { mStartAfterPrepared = start; }

    public void setNeedLockFull(boolean need) { mNeedLockFull = need; }

    public String getUrl() { return mUrl; }

    public int getCurrentState() { return mCurrentState; }

    /** Opens the URL with its headers: prepared (and playing, unless told to wait) or an error. */
    public void startPlayLogic() {
        final int open = ++mOpenCount;
        GSYVideoManager.instance().setCurrent(this);
        final String url = mUrl;
        final Map<String, String> headers = new HashMap<>(mMapHeadData);
        setStateAndUi(CURRENT_STATE_PREPAREING);
        new Thread(() -> {
            boolean ok = reachable(url, headers);
            MAIN.post(() -> {
                if (open != mOpenCount) return;
                if (ok) onPrepared();
                else onError(0, 0);
            });
        }, "player-open").start();
    }

    /** The source answered: playing (or paused when told to wait). */
    protected void onPrepared() {
        if (mStartAfterPrepared) startAfterPrepared();
        else setStateAndUi(CURRENT_STATE_PAUSE);
        if (mVideoAllCallBack != null) mVideoAllCallBack.onPrepared(mUrl, mTitle, this);
    }

    public void startAfterPrepared() {
        setStateAndUi(CURRENT_STATE_PLAYING);
    }

    /** The source could not be opened. */
    public void onError(int what, int extra) {
        setStateAndUi(CURRENT_STATE_ERROR);
        if (mVideoAllCallBack != null) mVideoAllCallBack.onPlayError(mUrl, mTitle, this);
    }

    /** No picture is decoded, so no surface ever comes: kept for the players that watch for it. */
    protected void onSurfaceAvailable(Surface surface) {
    }

    protected void onSurfaceUpdated(Surface surface) {
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    private static boolean reachable(String url, Map<String, String> headers) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return false;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            c.setRequestProperty("Range", "bytes=0-");
            int code = c.getResponseCode();
            c.disconnect();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        }
    }

    public void onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PLAYING) setStateAndUi(CURRENT_STATE_PAUSE);
    }

    public void onVideoResume() {
        if (mCurrentState == CURRENT_STATE_PAUSE) setStateAndUi(CURRENT_STATE_PLAYING);
    }

    /** Between open and stop: preparing, playing or paused. */
    public boolean isInPlayingState() {
        return mCurrentState == CURRENT_STATE_PREPAREING || mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE;
    }

    public GSYVideoManager getGSYVideoManager() {
        return GSYVideoManager.instance();
    }

    /** Back to the state before playing, the source kept. */
    public void onVideoReset() {
        mOpenCount++;
        setStateAndUi(CURRENT_STATE_NORMAL);
    }

    public void release() {
        mOpenCount++;
        setStateAndUi(CURRENT_STATE_NORMAL);
    }

    /** The new state; the subclasses show it. */
    protected void setStateAndUi(int state) {
        mCurrentState = state;
    }

    /** The full-screen player over [context]'s activity, or null. */
    public GSYVideoPlayer getFullWindowPlayer() {
        ViewGroup content = contentOf(getContext());
        View full = content == null ? null : content.findViewById(FULLSCREEN_ID);
        return full instanceof GSYVideoPlayer ? (GSYVideoPlayer) full : null;
    }

    /** A player of this class over the whole activity, with this one's source, state and callbacks. */
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        ViewGroup content = contentOf(context);
        if (content == null) return null;
        GSYBaseVideoPlayer full;
        try {
            full = getClass().getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        full.setId(getFullId());
        full.mIfCurrentIsFullscreen = true;
        cloneParams(this, full);
        content.addView(full, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (mVideoAllCallBack != null) mVideoAllCallBack.onEnterFullscreen(mOriginUrl, mTitle, full);
        return full;
    }

    /** Gives [to] the source, state, options and callbacks of [from]. */
    protected void cloneParams(GSYBaseVideoPlayer from, GSYBaseVideoPlayer to) {
        to.mMapHeadData = from.mMapHeadData;
        to.mVideoAllCallBack = from.mVideoAllCallBack;
        to.mLockClickListener = from.mLockClickListener;
        to.mStartAfterPrepared = from.mStartAfterPrepared;
        to.mNeedLockFull = from.mNeedLockFull;
        to.setUp(from.mOriginUrl, from.mCache, from.mTitle);
        to.setStateAndUi(from.mCurrentState);
    }

    /** A player of this class in a window of [size] at the bottom end of the activity, with this one's source and state. */
    public GSYBaseVideoPlayer showSmallVideo(Point size, boolean actionBar, boolean statusBar) {
        ViewGroup content = contentOf(getContext());
        if (content == null) return null;
        GSYBaseVideoPlayer small;
        try {
            small = getClass().getConstructor(Context.class).newInstance(getContext());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        small.setId(SMALL_ID);
        cloneParams(this, small);
        content.addView(small, new FrameLayout.LayoutParams(size.x, size.y, android.view.Gravity.BOTTOM | android.view.Gravity.END));
        return small;
    }

    public int getFullId() {
        return FULLSCREEN_ID;
    }

    /** Leaves full screen (the full-screen player over the activity goes). */
    protected void clearFullscreenLayout() {
        backToNormal();
    }

    protected void backToNormal() {
        backFromFull(getContext());
    }

    /** Closes the full-screen player over [context]'s activity; false when there is none. */
    public static boolean backFromFull(Context context) {
        ViewGroup content = contentOf(context);
        View full = content == null ? null : content.findViewById(FULLSCREEN_ID);
        if (!(full instanceof GSYBaseVideoPlayer)) return false;
        GSYBaseVideoPlayer player = (GSYBaseVideoPlayer) full;
        content.removeView(full);
        if (player.mVideoAllCallBack != null) player.mVideoAllCallBack.onQuitFullscreen(player.mOriginUrl, player.mTitle, player);
        return true;
    }

    /** Landscape opens full screen, portrait closes it. */
    public void onConfigurationChanged(Activity activity, Configuration newConfig, OrientationUtils orientationUtils,
                                       boolean hideActionBar, boolean hideStatusBar) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getFullWindowPlayer() == null) startWindowFullscreen(activity, hideActionBar, hideStatusBar);
        } else {
            backFromFull(activity);
        }
    }

    private static ViewGroup contentOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? ((Activity) context).findViewById(android.R.id.content) : null;
    }
}
