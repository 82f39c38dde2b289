/*
 * Launch screen that allows entry only after privacy consent is stored, then opens MainActivity
 * after a short pause and passes on the sharePath and type extras it was started with.
 */
package com.meltabex.station01.module;

import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import app.dialog.PrivacyPolicyDialog;

import com.meltabex.station01.R;
import com.meltabex.station01.core.App;
import com.meltabex.station01.core.BaseNormalActivity;
import com.meltabex.station01.utils.SpUtil;

import kotlin.TuplesKt;

import kotlin.Pair;

import org.jetbrains.anko.internals.AnkoInternals;

import shared.res.ids.ColorRes;
import shared.res.ids.LayoutRes;

public final class Splash2Activity extends BaseNormalActivity {

    /**
     * Blocks the calling thread for 500 ms, which is why it runs on a worker thread;
     * getStringExtra yields null for a missing extra, and that null is passed on as is.
     */
    public static final void navigateToMain(Splash2Activity activity) {
        SystemClock.sleep(500L);
        AnkoInternals.internalStartActivity(activity, MainActivity.class,
                new Pair[]{TuplesKt.to("sharePath", activity.getIntent().getStringExtra("sharePath")),
                TuplesKt.to("type", activity.getIntent().getStringExtra("type"))});
        // Closes the splash so that Back from the main screen does not return here.
        activity.finish();
    }

    @Override
    public int getLayoutId() {
        return LayoutRes.activity_splash2;
    }

    @Override
    public void startDelayedNavigation() {
        // Until consent is stored the privacy dialog decides: agreeing runs the start-up that App
        // held back and goes on, disagreeing leaves the app.
        if (!SpUtil.getBoolean(this, "privacy_status", false)) {
            PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(this);
            dialog.setClickListener(v -> {
                if (v.getId() == R.id.tvAgree) {
                    ((App) getApplication()).initAfterConsent();
                    // Runs the check again, so navigation starts only once privacy_status reads
                    // true; if nothing has stored it, the dialog appears again.
                    startDelayedNavigation();
                } else {
                    finish();
                }
            });
            dialog.show();
            return;
        }
        // Wait off the UI thread, then open the main screen
        new Thread(() -> navigateToMain(this)).start();
    }

    @Override
    public void applyNavigationBarColor() {
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, ColorRes.navigation_bar));
    }

    @Override
    public void initView() {}
}
