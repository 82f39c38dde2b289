/*
 * Floating video window that plays a URL in its FloatingVideo child and, once playback has begun,
 * opens BallInfoActivity for the same content when tapped. Callers set the content with
 * setPlayInfo and setUrl. Attaching to a window schedules resumeTask, which starts playback after
 * one second unless the view was released, and then clears awaitingPlay. The volatile released
 * flag, set by both the tap and the close button, stops a pending start after the player was torn
 * down. The close button also hides and destroys the float window named "float_window_video".
 */
package com.meltabex.station01.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.colorful.library.widget.BaseLayout;
import com.meltabex.station01.module.ballInfo.BallInfoActivity;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.yhao.floatwindow.FloatWindow;

import f.station.app.Ids;
import f.station.app.LayoutRes;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FloatPlayerView extends BaseLayout {
    public Map<Integer, View> viewCache;
    public String contentId;
    public String contentType;
    public HashMap<String, String> headers;
    public final GSYVideoOptionBuilder proxyConfig;
    public boolean awaitingPlay;
    public String url;
    public volatile boolean released;
    public String memberId;

    public FloatPlayerView(Context context) {
        this(context, (AttributeSet) null, 0, 6, (DefaultConstructorMarker) null);
    }

    public FloatPlayerView(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public FloatPlayerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, (DefaultConstructorMarker) null);
    }

    public FloatPlayerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.viewCache = new LinkedHashMap();
        this.headers = new HashMap<>();
        // Every request from this player carries a fixed referer header through this map.
        this.headers.put("referer", "https://media.example");
        this.proxyConfig = new GSYVideoOptionBuilder().setMapHeadData(this.headers);
        // Applies the header options to the FloatingVideo child.
        this.proxyConfig.build((FloatingVideo) findCachedView(Ids.floatingVideo));
        // Lets children draw outside this layout's bounds.
        setClipChildren(false);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FloatPlayerView.openDetail(FloatPlayerView.this, context, view);
            }
        });
        ((ImageView) findCachedView(Ids.ivFloatClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FloatPlayerView.closeFloat(FloatPlayerView.this, view);
            }
        });
        // Taps are ignored until resumePlayback has started playback and cleared this flag.
        this.awaitingPlay = true;
    }

    // Opens the detail screen once playback has started
    public static final void openDetail(FloatPlayerView floatPlayerView, Context context, View view) {
        if (floatPlayerView.awaitingPlay) {
            return;
        }
        // Marking released first keeps a still-pending resumeTask from restarting the player being
        // torn down here.
        floatPlayerView.released = true;
        ((FloatingVideo) floatPlayerView.findCachedView(Ids.floatingVideo)).onVideoReset();
        ((FloatingVideo) floatPlayerView.findCachedView(Ids.floatingVideo)).release();
        // The application context with NEW_TASK lets the detail screen start from any context; the
        // extras carry the values from setPlayInfo and setUrl, which are null if those were never
        // called.
        context.getApplicationContext().startActivity(new Intent(context.getApplicationContext(), BallInfoActivity.class).putExtra("id", floatPlayerView.contentId).putExtra("type", floatPlayerView.contentType).putExtra("url", floatPlayerView.url).putExtra("memberId", floatPlayerView.memberId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    public static final void closeFloat(FloatPlayerView floatPlayerView, View view) {
        // Set before releasing so a pending resumePlayback does nothing.
        floatPlayerView.released = true;
        floatPlayerView.releasePlayer();
        try {
            // The window is hidden and destroyed only while it exists and is showing; errors from
            // the float window library are ignored.
            if (FloatWindow.get("float_window_video") != null && FloatWindow.get("float_window_video").isShowing()) {
                FloatWindow.get("float_window_video").hide();
                FloatWindow.destroy("float_window_video");
            }
        } catch (Exception unused) {
        }
    }

    public final void releasePlayer() {
        try {
            ((FloatingVideo) findCachedView(Ids.floatingVideo)).onVideoReset();
            ((FloatingVideo) findCachedView(Ids.floatingVideo)).release();
            // Besides this view's player, every video held by GSYVideoManager is released; any
            // Throwable along the way is swallowed.
            GSYVideoManager.releaseAllVideos();
        } catch (Throwable unused) {
        }
    }

    public static final void resumePlayback(FloatPlayerView floatPlayerView) {
        if (!floatPlayerView.released) {
            try {
                ((FloatingVideo) floatPlayerView.findCachedView(Ids.floatingVideo)).startPlayLogic();
                // awaitingPlay is cleared only if startPlayLogic returned without throwing, so a
                // failed start keeps taps ignored.
                floatPlayerView.awaitingPlay = false;
            } catch (Exception unused) {
            }
        }
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.view_float_player;
    }

    public final void setPlayInfo(String contentId, String contentType, String memberId) {
        this.memberId = memberId;
        this.contentId = contentId;
        this.contentType = contentType;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(this.resumeTask, 1000);
    }

    public final Runnable resumeTask = new Runnable() {
        @Override
        public final void run() {
            FloatPlayerView.resumePlayback(FloatPlayerView.this);
        }
    };

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the pending start keeps resumePlayback from running after the view has left its
        // window.
        removeCallbacks(this.resumeTask);
        ((FloatingVideo) findCachedView(Ids.floatingVideo)).release();
    }

    public final void setUrl(String str) {
        // The URL is stored for the detail screen's extras and handed to the FloatingVideo child
        // to prepare playback.
        this.url = str;
        ((FloatingVideo) findCachedView(Ids.floatingVideo)).setUp(str, false, "");
    }

    // Looks up a child view by id and caches it
    public View findCachedView(int id) {
        Map<Integer, View> cache = this.viewCache;
        View view = cache.get(id);
        if (view == null) {
            view = findViewById(id);
            if (view == null) {
                // Missing views are not cached, so the id is looked up again next time.
                return null;
            }
            cache.put(id, view);
        }
        return view;
    }
}
