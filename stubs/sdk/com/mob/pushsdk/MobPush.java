/*
 * Stand-in for the MobTech push SDK (com.mob.pushsdk.MobPush), which no registry here serves: the
 * calls the app makes, kept as this device's push state (stopped or not, alias, tags, shown
 * notifications); nothing is sent.
 */
package com.mob.pushsdk;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class MobPush {
    private static boolean stopped;
    private static String alias;
    private static final Set<String> tags = new LinkedHashSet<>();

    private MobPush() {}

    public static synchronized void stopPush() { stopped = true; }

    public static synchronized void restartPush() { stopped = false; }

    public static synchronized boolean isPushStopped() { return stopped; }

    public static synchronized void setAlias(String a) { alias = a; }

    public static synchronized void deleteAlias() { alias = null; }

    public static synchronized void addTags(String[] t) { tags.addAll(Arrays.asList(t)); }

    public static synchronized void deleteTags(String[] t) { tags.removeAll(Arrays.asList(t)); }

    public static synchronized void cleanTags() { tags.clear(); }

    /** This device shows no push notifications here, so there are none to clear. */
    public static void clearAllNotification() {}
}
