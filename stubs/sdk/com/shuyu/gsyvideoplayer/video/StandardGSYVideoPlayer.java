// Stand-in for the GSY video player: the standard controls over the (undecoded) picture: back
// button and title on top, start/pause in the middle, full-screen button below; a tap on the
// picture shows or hides them. The buttons are words drawn on plain shapes. A player with a layout
// (getLayoutId) takes these views from it by their standard ids, as the library does.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

/**
 * Draws the controls over a picture that is never decoded, either built in code as word buttons or
 * looked up by their standard ids in a subclass's layout. A tap on the start button goes through
 * clickStartIcon to the base player's pause, resume or start. Each state change through
 * setStateAndUi updates the cover, the start button's word and its visibility. onClickUiToggle
 * shows or hides the top bar, start button and bottom bar together. While the screen is locked,
 * hidden controls cannot be shown again.
 */
public class StandardGSYVideoPlayer extends GSYVideoPlayer {
    protected ViewGroup mTextureViewContainer;
    protected ViewGroup mTopContainer;
    protected ViewGroup mBottomContainer;
    protected ImageView mBackButton;
    protected TextView mTitleTextView;
    protected ImageView mStartButton;
    protected ImageView mFullscreenButton;
    protected ImageView mLockScreen;
    protected boolean mLockCurScreen;
    protected boolean mControlsShown = true;
    protected View mThumbImageView;
    protected ViewGroup mThumbImageViewLayout;
    protected View mBottomProgressBar;
    protected boolean mShowFullAnimation;
    protected boolean mFullAnimEnd = true;
    protected com.shuyu.gsyvideoplayer.utils.OrientationUtils mOrientationUtils;

    public StandardGSYVideoPlayer(Context context) {
        super(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StandardGSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    /**
     * This stub always returns 0, whereas the library's player falls back to its own enlarge
     * drawable when none was set.
     */
    public int getEnlargeImageRes() {
        return 0;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // Unlike the library's standard player, which inflates its bundled layout, this stub
        // builds the controls in code unless a subclass names a layout. There is no seek bar, time
        // text or progress display here.
        if (getLayoutId() != 0) {
            fromLayout(context);
            return;
        }
        setBackgroundColor(Color.BLACK);
        int dp = (int) context.getResources().getDisplayMetrics().density;
        mTextureViewContainer = new FrameLayout(context);
        mTextureViewContainer.setOnClickListener(v -> onClickUiToggle(null));
        addView(mTextureViewContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mTopContainer = new LinearLayout(context);
        ((LinearLayout) mTopContainer).setGravity(Gravity.CENTER_VERTICAL);
        mBackButton = button(context, "返回");
        mBackButton.setOnClickListener(v -> {
            if (mIfCurrentIsFullscreen) GSYVideoManager.backFromWindowFull(getContext());
        });
        mTopContainer.addView(mBackButton, new LinearLayout.LayoutParams(48 * dp, 32 * dp));
        mTitleTextView = new TextView(context);
        mTitleTextView.setTextColor(Color.WHITE);
        mTopContainer.addView(mTitleTextView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mTopContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 40 * dp, Gravity.TOP));

        mStartButton = button(context, "播放");
        mStartButton.setOnClickListener(v -> clickStartIcon());
        addView(mStartButton, new LayoutParams(64 * dp, 40 * dp, Gravity.CENTER));

        mBottomContainer = new LinearLayout(context);
        ((LinearLayout) mBottomContainer).setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        mFullscreenButton = button(context, "全屏");
        mBottomContainer.addView(mFullscreenButton, new LinearLayout.LayoutParams(48 * dp, 32 * dp));
        addView(mBottomContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 40 * dp, Gravity.BOTTOM));

        mLockScreen = button(context, "锁定");
        mLockScreen.setVisibility(GONE);
        mLockScreen.setOnClickListener(v -> {
            mLockCurScreen = !mLockCurScreen;
            mLockScreen.setImageDrawable(new WordDrawable(mLockCurScreen ? "解锁" : "锁定"));
            if (mLockCurScreen == mControlsShown) onClickUiToggle(null);
            if (mLockClickListener != null) mLockClickListener.onClick(v, mLockCurScreen);
        });
        addView(mLockScreen, new LayoutParams(48 * dp, 32 * dp, Gravity.START | Gravity.CENTER_VERTICAL));
    }

    /** The views of getLayoutId() by the library's ids (start, thumb, layout_top, back, title, layout_bottom, fullscreen, ...). */
    private void fromLayout(Context context) {
        LayoutInflater.from(context).inflate(getLayoutId(), this);
        mTextureViewContainer = byName("surface_container");
        mThumbImageViewLayout = byName("thumb");
        mTopContainer = byName("layout_top");
        mBackButton = byName("back");
        mTitleTextView = byName("title");
        mStartButton = byName("start");
        mBottomContainer = byName("layout_bottom");
        mFullscreenButton = byName("fullscreen");
        mBottomProgressBar = byName("bottom_progressbar");
        mLockScreen = byName("lock_screen");
        // a button the layout leaves without a picture gets its word
        for (ImageView button : new ImageView[]{mBackButton, mStartButton, mFullscreenButton, mLockScreen})
            if (button != null && button.getDrawable() == null) button.setImageDrawable(new WordDrawable(String.valueOf(button.getContentDescription())));
        if (mTextureViewContainer != null) mTextureViewContainer.setOnClickListener(v -> onClickUiToggle(null));
        if (mStartButton != null) mStartButton.setOnClickListener(v -> clickStartIcon());
        if (mBackButton != null) mBackButton.setOnClickListener(v -> {
            if (mIfCurrentIsFullscreen) GSYVideoManager.backFromWindowFull(getContext());
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T byName(String name) {
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        return id == 0 ? null : (T) findViewById(id);
    }

    private static ImageView button(Context context, String word) {
        ImageView view = new ImageView(context);
        view.setImageDrawable(new WordDrawable(word));
        view.setContentDescription(word);
        return view;
    }

    @Override
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        boolean set = super.setUp(url, cacheWithPlay, title);
        if (mTitleTextView != null) mTitleTextView.setText(mTitle);
        // the lock button: full screen only, when the options ask for it
        if (mLockScreen != null) mLockScreen.setVisibility(mIfCurrentIsFullscreen && mNeedLockFull ? VISIBLE : GONE);
        return set;
    }

    /** The cover over the picture until the video plays, and again once it stops. */
    public void setThumbImageView(View view) {
        if (mThumbImageView != null) removeView(mThumbImageView);
        mThumbImageView = view;
        addView(view, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showThumb();
    }

    private void showThumb() {
        setViewShowState(mThumbImageView, mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE ? INVISIBLE : VISIBLE);
    }

    /** Start, pause or resume, by the state. */
    protected void clickStartIcon() {
        if (mCurrentState == CURRENT_STATE_PLAYING) onVideoPause();
        else if (mCurrentState == CURRENT_STATE_PAUSE) onVideoResume();
        else startPlayLogic();
    }

    @Override
    protected void setStateAndUi(int state) {
        super.setStateAndUi(state);
        if (state == CURRENT_STATE_NORMAL) changeUiToNormal();
        else if (state == CURRENT_STATE_PREPAREING) changeUiToPreparingShow();
        else if (state == CURRENT_STATE_PLAYING) changeUiToPlayingShow();
        showThumb();
        updateStartImage();
    }

    /** The start button shows what a tap does now. */
    protected void updateStartImage() {
        if (mStartButton == null) return;
        String word = mCurrentState == CURRENT_STATE_PLAYING ? "暂停" : mCurrentState == CURRENT_STATE_PREPAREING ? "加载中" : mCurrentState == CURRENT_STATE_ERROR ? "重试" : "播放";
        mStartButton.setImageDrawable(new WordDrawable(word));
        mStartButton.setContentDescription(word);
    }

    /** Not playing: the cover and the start button show. */
    protected void changeUiToNormal() {
        setViewShowState(mThumbImageViewLayout, VISIBLE);
        setViewShowState(mStartButton, VISIBLE);
    }

    protected void changeUiToPreparingShow() {
        setViewShowState(mStartButton, VISIBLE);
    }

    protected void changeUiToPlayingShow() {
        setViewShowState(mStartButton, mControlsShown ? VISIBLE : INVISIBLE);
    }

    protected void changeUiToPlayingBufferingShow() {
        changeUiToPlayingShow();
    }

    /** A tap on the picture: the controls show or hide (not while locked). */
    protected void onClickUiToggle(MotionEvent e) {
        if (mLockCurScreen && !mControlsShown) return;
        mControlsShown = !mControlsShown;
        int visibility = mControlsShown ? VISIBLE : INVISIBLE;
        setViewShowState(mTopContainer, visibility);
        setViewShowState(mStartButton, visibility);
        setViewShowState(mBottomContainer, visibility);
    }

    protected void setViewShowState(View view, int visibility) {
        if (view != null) view.setVisibility(visibility);
    }

    public ImageView getFullscreenButton() { return mFullscreenButton; }

    public ImageView getBackButton() { return mBackButton; }

    public TextView getTitleTextView() { return mTitleTextView; }

    /** A word in white on a dark rounded shape. */
    static class WordDrawable extends Drawable {
        private final String word;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        WordDrawable(String word) {
            this.word = word;
        }

        @Override
        public void draw(Canvas canvas) {
            RectF box = new RectF(getBounds());
            paint.setColor(0x99000000);
            canvas.drawRoundRect(box, box.height() / 4, box.height() / 4, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(box.height() * 0.45f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(word, box.centerX(), box.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
