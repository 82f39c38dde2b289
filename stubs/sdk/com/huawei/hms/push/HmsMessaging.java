/*
 * Stand-in for Huawei's HMS push (com.huawei.hms.push.HmsMessaging), which no registry here
 * serves: the switch the app turns; nothing is sent.
 */
package com.huawei.hms.push;

import android.content.Context;

public final class HmsMessaging {
    private static HmsMessaging instance;
    private boolean on = true;

    private HmsMessaging() {}

    public static synchronized HmsMessaging getInstance(Context context) {
        if (instance == null) instance = new HmsMessaging();
        return instance;
    }

    public void turnOnPush() { on = true; }

    public void turnOffPush() { on = false; }
}
