/*
 * Floating call bubble that shows the caller's avatar and the elapsed call time, and opens
 * VoiceCallActivity when tapped. For a positive start time, bindCallInfo loads the avatar, shows
 * the elapsed time and posts updateTimeRunnable one second later. That runnable calls
 * updateCallTime(null), which refreshes the text and posts itself again, so the time keeps ticking
 * once a second. callStartTime is the state both methods read.
 */
package com.meltabex.station01.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.colorful.library.widget.BaseLayout;
import com.meltabex.station01.module.chat.VoiceCallActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import f.station.app.Drawables;
import f.station.app.Ids;
import f.station.app.LayoutRes;
import app.clock.TimeFormatter;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FloatCallView extends BaseLayout {
    public long callStartTime;
    public Map<Integer, View> viewCache;
    public final Runnable updateTimeRunnable;

    public FloatCallView(Context context) {
        this(context, (AttributeSet) null, 0, 6, (DefaultConstructorMarker) null);
    }

    public FloatCallView(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public FloatCallView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, (DefaultConstructorMarker) null);
    }

    public FloatCallView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.viewCache = new LinkedHashMap();
        setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FloatCallView.openCallScreen(context, view);
            }
        });
        this.updateTimeRunnable = new Runnable() {
            @Override
            public final void run() {
                FloatCallView.refreshCallTime(FloatCallView.this);
            }
        };
    }

    public static final void openCallScreen(Context context, View view) {
        // NEW_TASK allows the start from a context that is not an activity, and SINGLE_TOP reuses
        // the call screen if it is already on top.
        context.startActivity(new Intent(context, VoiceCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    public static final void refreshCallTime(FloatCallView floatCallView) {
        floatCallView.updateCallTime(null);
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.view_float_call;
    }

    public final void bindCallInfo(String avatar, long startTime, String type) {
        if (avatar != null) {
            // The placeholder is the friend avatar when type is "friend" and the default avatar
            // otherwise; a null avatar skips loading entirely.
            Glide.with(getContext()).load(avatar).apply(new RequestOptions().centerCrop().placeholder("friend".equals(type) ? Drawables.ic_avatar_friend : Drawables.default_avatar)).into((CustomRoundImageView) findCachedView(Ids.ivCallAvatar));
        }
        // A start time of 0 or less leaves the time text untouched and starts no ticking.
        if (startTime > 0) {
            // Elapsed time is whole seconds since this start in milliseconds: a start 125,400 ms
            // ago gives 125 for TimeFormatter.formatSeconds.
            this.callStartTime = startTime;
            ((TextView) findCachedView(Ids.tvCallTime)).setText(TimeFormatter.formatSeconds((int) ((System.currentTimeMillis() - this.callStartTime) / 1000)));
            // The first refresh runs one second later through updateTimeRunnable.
            postDelayed(this.updateTimeRunnable, 1000);
        }
    }

    public final void updateCallTime(Long startTime) {
        // A non-null value replaces the stored start time; null, as the runnable passes, keeps
        // counting from the current one.
        if (startTime != null) {
            this.callStartTime = startTime.longValue();
        }
        ((TextView) findCachedView(Ids.tvCallTime)).setText(TimeFormatter.formatSeconds((int) ((System.currentTimeMillis() - this.callStartTime) / 1000)));
        // Reposting on every call is what keeps the once-a-second loop going.
        postDelayed(this.updateTimeRunnable, 1000);
    }

    // Looks up a child view by id and caches it
    public View findCachedView(int id) {
        Map<Integer, View> cache = this.viewCache;
        View view = cache.get(id);
        if (view == null) {
            view = findViewById(id);
            // A missing view is not cached, so the id is looked up again next time.
            if (view == null) {
                return null;
            }
            cache.put(id, view);
        }
        return view;
    }
}
