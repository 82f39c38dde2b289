package com.meltabex.station01.module;

import android.os.SystemClock;
import android.view.View;

import com.meltabex.station01.core.BaseNormalActivity;

import common.Tuples;

import kotlin.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

import launcher.ui.activity.util.ActivityUtils;

import shared.res.ids.ColorRes;
import shared.res.ids.LayoutRes;

import support.content.compat.ThemeColors;

public final class Splash2Activity extends BaseNormalActivity {
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * Blocks the calling thread for 500 ms, so it has to run off the UI thread. The sharePath and
     * type extras are forwarded to MainActivity, as null when absent.
     */
    public static final void navigateToMain(Splash2Activity activity) {
        SystemClock.sleep(500L);
        ActivityUtils.startActivity(activity, MainActivity.class,
                new Pair[]{Tuples.pairOf("sharePath", activity.getIntent().getStringExtra("sharePath")),
                Tuples.pairOf("type", activity.getIntent().getStringExtra("type"))});
        // Finishing drops the splash so that going back does not return to it.
        activity.finish();
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.activity_splash2;
    }

    @Override
    public void startDelayedNavigation() {
        // Wait off the UI thread, then open the main screen
        Splash2Activity activity = this;
        new Thread(() -> navigateToMain(activity)).start();
    }

    @Override
    public void applyNavigationBarColor() {
        getWindow().setNavigationBarColor(ThemeColors.getColor(this, ColorRes.navigation_bar));
    }

    @Override
    public void initView() {}
}
