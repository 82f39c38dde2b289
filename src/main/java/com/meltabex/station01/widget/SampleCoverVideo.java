/*
 * Extends a standard video player widget with a cover image taken from a URL or a drawable
 * resource, a start button that only toggles between pause and resume, and tighter control over
 * which overlay controls appear. The touchedByUser flag decides whether the bottom bar and start
 * button stay hidden during playback. Taps and seek-bar drags set it, and returning to the normal
 * UI clears it. The thumbnail can be hidden only by direct setVisibility calls once a rendering
 * surface is ready, because setViewShowState drops every request to hide it. Fullscreen and
 * small-window copies receive the cover and animation settings, and a playback error retries with
 * the system player manager.
 */
package com.meltabex.station01.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.shuyu.gsyvideoplayer.utils.CommonUtil;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

import com.bumptech.glide.Glide;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.player.SystemPlayerManager;
import com.yhao.floatwindow.FloatWindow;
import f.n.a.Drawables;
import f.n.a.Ids;
import f.n.a.LayoutRes;

public class SampleCoverVideo extends StandardGSYVideoPlayer {
    public String coverUrl;
    public int coverIndex;
    /**
     * Zero means no resource cover. startWindowFullscreen checks coverUrl first and then this
     * field to decide which cover to copy into the fullscreen player.
     */
    public int coverResId = 0;
    public ImageView coverImage;
    /**
     * Becomes true once the user taps the video or starts dragging the seek bar. While it is true,
     * the playing and buffering states leave the bottom bar and start button as the parent class
     * shows them. It is reset in changeUiToNormal.
     */
    public boolean touchedByUser;

    public SampleCoverVideo(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public SampleCoverVideo(Context context) {
        super(context);
    }

    public SampleCoverVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getEnlargeImageRes() {
        return 0;
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.include_landscape2;
    }

    /**
     * Loads the URL into coverImage with Glide, using the application context rather than an
     * activity. It needs init to have already assigned coverImage.
     */
    public void setCoverUrl(String url, int index) {
        this.coverUrl = url;
        this.coverIndex = index;
        Glide.with(getContext()
                .getApplicationContext())
                .load(url)
                .into(coverImage);
    }

    /**
     * Unlike setCoverUrl, this sets the image right away. A nonzero coverResId lets fullscreen
     * copies reuse the same cover.
     */
    public void setCoverResource(int resId, int index) {
        this.coverResId = resId;
        this.coverIndex = index;
        coverImage.setImageResource(resId);
    }

    @Override
    public void init(Context context) {
        super.init(context);
        // coverImage is looked up only after super.init has run, so the search covers the layout
        // named by getLayoutId.
        coverImage = findViewById(Ids.thumbImage);
        // Shows the thumbnail in the idle states (-1, normal or error), so the cover is visible
        // before playback starts.
        if (mThumbImageViewLayout != null && (mCurrentState == -1 || mCurrentState == CURRENT_STATE_NORMAL || mCurrentState == CURRENT_STATE_ERROR)) {
            mThumbImageViewLayout.setVisibility(VISIBLE);
        }
        getBackButton().setVisibility(GONE);
        // Replaces any listener already set on the start view, so tapping it goes through
        // toggleVideoPlayback.
        findViewById(Ids.start).setOnClickListener(view -> toggleVideoPlayback(view));
    }

    @Override
    public void onClickUiToggle(MotionEvent e) {
        // In fullscreen, with the screen locked and locking required, a tap only reveals the lock
        // button and does not count as a user touch.
        if (mIfCurrentIsFullscreen && mLockCurScreen && mNeedLockFull) {
            setViewShowState(mLockScreen, VISIBLE);
            return;
        }
        touchedByUser = true;
        super.onClickUiToggle(e);
    }

    @Override
    public void onError(int what, int extra) {
        super.onError(what, extra);
        // fall back to the system play manager and retry
        if (!(PlayerFactory.getPlayManager() instanceof SystemPlayerManager)) {
            PlayerFactory.setPlayManager(SystemPlayerManager.class);
            startPlayLogic();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        touchedByUser = true;
        super.onStartTrackingTouch(seekBar);
    }

    private void toggleVideoPlayback(View v) {
        // States other than playing and pause, such as normal or error, are ignored, so this
        // button never starts playback from idle.
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            onVideoPause();
        } else if (mCurrentState == CURRENT_STATE_PAUSE) {
            onVideoResume();
        }
    }

    @Override
    public void startAfterPrepared() {
        super.startAfterPrepared();
        // Once prepared, only the thin bottom progress bar stays visible. The full bottom controls
        // and the start button stay hidden until the user touches the video.
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mStartButton, INVISIBLE);
        setViewShowState(mBottomProgressBar, VISIBLE);
    }

    @Override
    public void changeUiToNormal() {
        super.changeUiToNormal();
        // Clearing the flag here makes the next playback hide the controls automatically again.
        touchedByUser = false;
    }

    @Override
    public void changeUiToPreparingShow() {
        super.changeUiToPreparingShow();
        setViewShowState(mBottomContainer, INVISIBLE);
        setViewShowState(mStartButton, INVISIBLE);
    }

    @Override
    public void changeUiToPlayingShow() {
        super.changeUiToPlayingShow();
        // Without a user touch, the playing UI keeps the bottom bar and start button hidden.
        // changeUiToPlayingBufferingShow below applies the same rule while buffering.
        if (!touchedByUser) {
            setViewShowState(mBottomContainer, INVISIBLE);
            setViewShowState(mStartButton, INVISIBLE);
        }
    }

    @Override
    public void changeUiToPlayingBufferingShow() {
        super.changeUiToPlayingBufferingShow();
        if (!touchedByUser) {
            setViewShowState(mBottomContainer, INVISIBLE);
            setViewShowState(mStartButton, INVISIBLE);
        }
    }

    @Override
    public void onSurfaceUpdated(Surface surface) {
        super.onSurfaceUpdated(surface);
        // Calls setVisibility directly, because setViewShowState refuses to hide the thumbnail.
        if (mThumbImageViewLayout != null && mThumbImageViewLayout.getVisibility() == VISIBLE) {
            mThumbImageViewLayout.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onSurfaceAvailable(Surface surface) {
        super.onSurfaceAvailable(surface);
        // For render types other than TEXTURE, the thumbnail is hidden as soon as the surface is
        // available. With TEXTURE rendering it waits for onSurfaceUpdated.
        if (GSYVideoType.getRenderType() != GSYVideoType.TEXTURE) {
            if (mThumbImageViewLayout != null && mThumbImageViewLayout.getVisibility() == VISIBLE) {
                mThumbImageViewLayout.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    public void setViewShowState(View view, int visibility) {
        // Any attempt to hide the thumbnail layout through this method is dropped, so the parent's
        // state changes cannot hide the cover. Making it visible still passes through.
        if (view == mThumbImageViewLayout && visibility != VISIBLE) {
            return;
        }
        super.setViewShowState(view, visibility);
    }

    @Override
    public void updateStartImage() {
        super.updateStartImage();
        ImageView imageView = (ImageView) findViewById(Ids.start);
        // Only the playing state shows the pause icon; every other state shows the play icon.
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            imageView.setImageResource(Drawables.ic_video_pause);
        } else if (mCurrentState == CURRENT_STATE_ERROR) {
            imageView.setImageResource(Drawables.ic_video_play);
        } else {
            imageView.setImageResource(Drawables.ic_video_play);
        }
    }

    @Override
    public GSYBaseVideoPlayer showSmallVideo(Point size, boolean actionBar, boolean statusBar) {
        // In the small floating copy, the start button is hidden and its field set to null, so the
        // copy keeps no reference to that button.
        SampleCoverVideo coverVideo = (SampleCoverVideo) super.showSmallVideo(size, actionBar, statusBar);
        coverVideo.mStartButton.setVisibility(GONE);
        coverVideo.mStartButton = null;
        return coverVideo;
    }

    @Override
    public void cloneParams(GSYBaseVideoPlayer from, GSYBaseVideoPlayer to) {
        // Adds mShowFullAnimation to the parameters the parent copies. Both players must be
        // SampleCoverVideo, or the casts throw ClassCastException.
        super.cloneParams(from, to);
        SampleCoverVideo fromVideo = (SampleCoverVideo) from;
        SampleCoverVideo toVideo = (SampleCoverVideo) to;
        toVideo.mShowFullAnimation = fromVideo.mShowFullAnimation;
    }

    @Override
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        GSYBaseVideoPlayer result = super.startWindowFullscreen(context, actionBar, statusBar);
        SampleCoverVideo coverVideo = (SampleCoverVideo) result;
        // The URL takes precedence: a resource cover is copied only when coverUrl is null and
        // coverResId is nonzero.
        if (coverUrl != null) {
            coverVideo.setCoverUrl(coverUrl, coverIndex);
        } else if (coverResId != 0) {
            coverVideo.setCoverResource(coverResId, coverIndex);
        }
        return result;
    }

    @Override
    public void clickStartIcon() {
        try {
            View v = findViewById(Ids.cacheigv);
            v.setVisibility(View.VISIBLE);
            // If the floating window named float_window_video or the default floating window
            // exists, a short toast is shown and the parent's start logic is not called.
            if (FloatWindow.get("float_window_video") != null || FloatWindow.get() != null) {
                Toast.makeText(getContext(), "不支持多种音频播放", Toast.LENGTH_SHORT).show();
                return;
            }
            super.clickStartIcon();
        } catch (Exception e) {
        }
    }

    @Override
    public void clearFullscreenLayout() {
        // Does nothing until the fullscreen animation has finished, so an exit requested during
        // the animation is ignored.
        if (!mFullAnimEnd) {
            return;
        }
        mIfCurrentIsFullscreen = false;
        int delay = 0;
        if (mOrientationUtils != null) {
            // backToProtVideo supplies the delay to wait before the normal layout is restored. The
            // listener is released and mOrientationUtils cleared, so a later exit skips this
            // block.
            delay = mOrientationUtils.backToProtVideo();
            mOrientationUtils.setEnable(false);
            if (mOrientationUtils != null) {
                mOrientationUtils.releaseListener();
                mOrientationUtils = null;
            }
        }
        // Without the fullscreen animation, the layout is restored immediately, whatever delay the
        // orientation helper returned.
        if (!mShowFullAnimation) {
            delay = 0;
        }

        ViewGroup vp = (CommonUtil.scanForActivity(
                getContext()
        )).findViewById(Window.ID_ANDROID_CONTENT);
        // The fullscreen player is found by getFullId in the activity's content view and is marked
        // non-fullscreen too. The cast assumes it is a SampleCoverVideo.
        final View oldF = vp.findViewById(getFullId());
        if (oldF != null) {
            ((SampleCoverVideo) oldF).mIfCurrentIsFullscreen = false;
        }

        // A delay of 0 restores the layout synchronously. Otherwise backToNormal is posted on this
        // view's queue to run after delay milliseconds.
        if (delay == 0) {
            backToNormal();
        } else {
            postDelayed(() -> SampleCoverVideo.this.backToNormal(), delay);
        }
    }
}
