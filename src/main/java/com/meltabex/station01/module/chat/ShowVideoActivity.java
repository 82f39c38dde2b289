/*
 * Plays a video passed as the "video" extra, either a local path or a URL, in a
 * NormalGSYVideoPlayer configured through GSYVideoOptionBuilder. A thumbnail is taken from the
 * local file or requested from the remote URL. Orientation tracking stays off until the player is
 * prepared, and the playStarted and paused flags decide whether configuration changes reach the
 * player and whether it is released on destroy. Lifecycle calls and back presses go to whichever
 * player is visible, the full-window one or the embedded one.
 */
package com.meltabex.station01.module.chat;

import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import lib.common.util.file.FileStorage;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.player.SystemPlayerManager;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.NormalGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;
import com.meltabex.station01.Ids;
import com.meltabex.station01.LayoutRes;
import com.meltabex.station01.core.BaseNormalActivity;
import app.upload.UrlUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import tv.danmaku.ijk.media.exo2.Exo2PlayerManager;

public final class ShowVideoActivity extends BaseNormalActivity {
    /**
     * Bound to the player in initData and kept disabled until onPrepared; the lock listener
     * switches it on and off afterwards.
     */
    public OrientationUtils orientationUtils;

    /**
     * Set by onPause and cleared by onResume; together with playStarted it decides whether
     * onConfigurationChanged reaches the player.
     */
    public boolean paused;

    /**
     * Becomes true only in onPrepared; it also gates the player release in onDestroy.
     */
    public boolean playStarted;

    public Map<Integer, View> views = new LinkedHashMap<>();

    @Override
    public int getLayoutId() {
        return LayoutRes.activity_show_video;
    }

    @Override
    public void onPause() {
        // Goes through getCurrentPlayer so a fullscreen player is paused, not the hidden embedded
        // one.
        getCurrentPlayer().onVideoPause();
        super.onPause();
        this.paused = true;
    }

    @Override
    public void onResume() {
        getCurrentPlayer().onVideoResume();
        super.onResume();
        this.paused = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Before preparation or while paused, the configuration change is handled only by the
        // superclass.
        if (this.playStarted && !this.paused) {
            ((NormalGSYVideoPlayer) findView(Ids.video_player))
                   .onConfigurationChanged(this, newConfig, this.orientationUtils, true, true);
        }
    }

    @Override
    public void initData() {
        try {
            // PlayerFactory holds one static manager, so every new screen selects Exo2 again even
            // after an earlier error switched to the system player. Failures here are ignored and
            // leave the current manager in place.
            if (!(PlayerFactory.getPlayManager() instanceof Exo2PlayerManager)) {
                PlayerFactory.setPlayManager(Exo2PlayerManager.class);
            }
        } catch (Exception ignored) {}

        String path = getIntent().getStringExtra("video");
        ImageView thumb = new ImageView(this);
        thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A local file gets its thumbnail from a frame decoded by MediaMetadataRetriever. Any
        // failure leaves the thumbnail empty, and release runs in finally either way.
        if (!UrlUtils.Companion.isValidUrl(path)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                thumb.setImageBitmap(retriever.getFrameAtTime());
            } catch (Exception ignored2) {
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored3) {
                }
            }
        } else {
            // A remote video's thumbnail is loaded by Glide from the video URL with a fixed query
            // suffix appended.
            Glide.with(this).load(path + "?vframe/jpg/offset/0").into(thumb);
        }

        ((NormalGSYVideoPlayer) findView(Ids.video_player)).getTitleTextView().setVisibility(View.GONE);
        ((NormalGSYVideoPlayer) findView(Ids.video_player)).getBackButton().setVisibility(View.GONE);

        this.orientationUtils = new OrientationUtils(this, (NormalGSYVideoPlayer) findView(Ids.video_player));
        OrientationUtils utils = this.orientationUtils;
        if (utils != null) {
            // Kept off so the screen does not rotate before the video is prepared.
            utils.setEnable(false);
        }
        // Headers sent with the video request through setMapHeadData.
        Map<String, String> map = new HashMap<>();
        map.put("referer", "https://media.example");
        map.put("allowCrossProtocolRedirects", "true");

        ((NormalGSYVideoPlayer) findView(Ids.video_player)).getBackButton().setVisibility(View.VISIBLE);
        // Captured by the lock and fullscreen lambdas below.
        ShowVideoActivity activity = this;
        // 构建GSYVideoOptionBuilder
        new GSYVideoOptionBuilder()
               .setThumbImageView(thumb)
               .setIsTouchWiget(true).setRotateViewAuto(false)
               .setLockLand(false).setAutoFullWithSize(false)
               .setShowFullAnimation(false).setNeedLockFull(true)
               .setHideKey(true).setUrl(path).setMapHeadData(map)
               .setCacheWithPlay(true).setVideoAllCallBack(new GSYSampleCallBack() {
                   // With a network connection and a manager other than SystemPlayerManager, it
                   // switches to that manager and asks the user to retry. Once that manager is in
                   // place, later errors do nothing here.
                   @Override public void onPlayError(String url, Object... objects) {
                       // 联网状态下出错时切换播放内核并提示重试
                       if (FileStorage.Companion.isNetworkConnected(ShowVideoActivity.this)
                               && !(PlayerFactory.getPlayManager() instanceof SystemPlayerManager)) {
                           PlayerFactory.setPlayManager(SystemPlayerManager.class);
                           showToast("请重试", false);
                       }
                   }

                   // When fullscreen ends, the screen goes back to portrait.
                   @Override public void onQuitFullscreen(String url, Object... objects) {
                       super.onQuitFullscreen(url, objects);
                       if (ShowVideoActivity.this.orientationUtils != null) {
                           OrientationUtils ou = ShowVideoActivity.this.orientationUtils;
                           if (ou != null) ou.backToProtVideo();
                       }
                   }

                   @Override public void onPrepared(String url, Object... objects) {
                       super.onPrepared(url, objects);
                       OrientationUtils ou = ShowVideoActivity.this.orientationUtils;
                       if (ou != null) ou.setEnable(true);
                       // From now on configuration changes are forwarded, and onDestroy will
                       // release the player.
                       ShowVideoActivity.this.playStarted = true;
                   }
               }).setLockClickListener((view, lock) -> {
                   // Locking stops orientation tracking; unlocking turns it back on.
                   OrientationUtils ou = activity.orientationUtils;
                   if (ou != null) {
                       ou.setEnable(!lock);
                   }
               }).build((NormalGSYVideoPlayer) findView(Ids.video_player));

        ((NormalGSYVideoPlayer) findView(Ids.video_player)).getFullscreenButton()
               .setOnClickListener(view -> {
                   OrientationUtils ou = activity.orientationUtils;
                   if (ou != null) {
                       // Orientation is resolved first, then the player opens its full-window copy
                       // with the action bar and status bar flags set to true.
                       ou.resolveByClick();
                   }
                   ((NormalGSYVideoPlayer) activity.findView(Ids.video_player)).startWindowFullscreen(activity, true, true);
               });
    }

    @Override
    public void initListener() {
        ((NormalGSYVideoPlayer) findView(Ids.video_player)).getBackButton()
               .setOnClickListener(view -> {
                   // The back button closes the screen.
                   finish();
               });
    }

    @Override
    public void initOther() {}

    /**
     * While fullscreen, the full-window player is the one on screen; otherwise the embedded player
     * is returned.
     */
    public final GSYVideoPlayer getCurrentPlayer() {
        if (((NormalGSYVideoPlayer) findView(Ids.video_player)).getFullWindowPlayer() != null) {
            return ((NormalGSYVideoPlayer) findView(Ids.video_player)).getFullWindowPlayer();
        }
        return (NormalGSYVideoPlayer) findView(Ids.video_player);
    }

    @Override
    public void onBackPressed() {
        // Orientation is restored before the back check; a true result from
        // GSYVideoManager.backFromWindowFull ends handling without finishing.
        if (orientationUtils != null) {
            orientationUtils.backToProtVideo();
        }
        if (GSYVideoManager.backFromWindowFull(this)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playStarted) {
            // A player that never reached onPrepared is not released here.
            getCurrentPlayer().release();
        }
        if (orientationUtils != null) {
            orientationUtils.releaseListener();
        }
    }

    /**
     * Same cache as in FileBrowserActivity: non-null views are stored by id, and a missing id is
     * looked up again on each call.
     */
    public View findView(int id) {
        View view;
        Map<Integer, View> map = views;
        View cached = map.get(id);
        if (cached == null) {
            view = this.findViewById(id);
            if (view == null) {
                view = null;
            } else {
                map.put(id, view);
            }
        } else {
            view = cached;
        }
        return view;
    }
}
