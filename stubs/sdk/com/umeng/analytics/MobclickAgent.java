/*
 * Stand-in for the Umeng analytics SDK (com.umeng.umsdk:common), which no registry here serves.
 * It takes the custom events the app reports; nothing is sent.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public final class MobclickAgent {
    private MobclickAgent() {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> values) {
    }
}
