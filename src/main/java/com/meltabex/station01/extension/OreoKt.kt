/*
 * Wraps Android version checks for asking for all-files access on Android 11 and later and for
 * building notifications with a silent channel on Android 8 and later.
 */
@file:JvmName("OreoKt")

package com.meltabex.station01.extension

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

// 适配8.0以上版本的操作

fun Context.ensureAllFilesAccess(): Boolean {
    // Returns true below Android 11 or when access is already granted. Otherwise it opens this
    // app's access settings screen and returns false, so the caller must check again later.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
        intent.data = Uri.parse("package:${packageName}")
        startActivity(intent)
        false
    } else {
        true
    }
}


/**
 * Channel creation, and the builder's channel id, only run on O or later.
 */
@SuppressLint("NewApi")
inline fun Context.createNotification(
    channelId: String,
    importance: Int,
    name: String,
    notificationBuilder: Notification.Builder.() -> Unit
)
        : Notification {
    runOnOreoOrLater {
        val notificationChannel = NotificationChannel(channelId, name, importance)
        // A null sound makes the channel silent. Recreating an existing channel id does not change
        // its sound or importance.
        notificationChannel.setSound(null, null)
        val notificationManager = getSystemService(NotificationManager::class.java)!!
        notificationManager.createNotificationChannel(notificationChannel)
    }
    @Suppress("DEPRECATION")
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, channelId) else Notification.Builder(this)
    builder.notificationBuilder()
    val notification: Notification = builder.build()
    return notification
}

fun runAction(action: () -> Unit) {
    action()
}

fun runOnOreoOrLater(action: () -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // On versions before Android 8 the action is skipped.
        action()
    }
}
