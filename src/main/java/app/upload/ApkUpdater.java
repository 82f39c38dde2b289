/*
 * Downloads an APK update while refusing a second request for the URL already in progress, and
 * relays progress, success and failure as DownloadEvent posts on the default EventBus. The
 * one-slot downloadingUrl array holds the active URL: downloadApk fills it before starting, and
 * both completion callbacks reset it to an empty string so the same URL can be fetched again. It
 * also formats the device's time zone as a UTC offset.
 */
package app.upload;

import android.annotation.SuppressLint;
import android.content.Context;

import com.meltabex.station01.net.OkClientHelper;

import com.meltabex.station01.config.AppContext;
import app.event.DownloadEvent;
import app.listener.DownloadListener;

import java.io.File;
import java.util.Objects;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public final class ApkUpdater {
    // 正在下载的地址，用于避免重复下载
    public final static String[] downloadingUrl;

    /**
     * Returns the shared array itself, so writing index 0 changes the guard state that downloadApk
     * checks.
     */
    public final static String[] getDownloadingUrl() {
        return downloadingUrl;
    }

    @SuppressLint("StaticFieldLeak")
    public static final void downloadApk(final Context context, String path, final String version, final String md5) {
        if (Objects.equals(getDownloadingUrl()[0], path)) {
            return;
        }
        getDownloadingUrl()[0] = path;
        OkClientHelper.Companion.downloadFile(AppContext.get(), path, version, new DownloadListener() {
            @Override
            public void onSuccess() {
                File externalFilesDir = context.getExternalFilesDir("apk");
                // The version "1.2.3" gives "app_1_2_3.apk" in the app's external "apk" folder,
                // where downloadFile saved it.
                String apkSavePath = (externalFilesDir == null ? null : externalFilesDir.getAbsolutePath()) + "/app_" + version.replace(".", "_") + ".apk";
                getDownloadingUrl()[0] = "";
                EventBus.getDefault().post(new DownloadEvent(2, 0.0f, apkSavePath, md5));
            }

            @Override
            public void onFailed() {
                getDownloadingUrl()[0] = "";
                EventBus.getDefault().post(new DownloadEvent(3, 0.0f, null, null));
            }

            @Override
            public void onProgress(float pro, String str) {
                EventBus.getDefault().post(
                        new DownloadEvent(1, pro, null, null)
                );
            }
        });
    }

    public static final String getTimeZoneId() {
        final int offset = TimeZone.getDefault().getRawOffset() / 3600000;
        // Integer division keeps whole hours only and truncates toward zero: +5:30 gives "UTC+5",
        // -3:30 gives "UTC-3", and zero gives "UTC+0".
        return "UTC" + (offset >= 0 ? "+" + offset : offset + "");
    }

    static {
        String[] urls = new String[1];
        int index = 0;

        for (int length = urls.length; index < length; ++index) {
            urls[index] = "";
        }

        downloadingUrl = urls;
    }
}
