/*
 * Keeps the service in the foreground during a voice call by posting an ongoing, low-importance
 * notification when created, only on Oreo and later.
 */
package com.meltabex.station01.server

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.meltabex.station01.extension.createNotification
import com.meltabex.station01.extension.runOnOreoOrLater

class TalkingServer : Service() {

    override fun onCreate() {
        super.onCreate()
        // Below Oreo nothing is posted, so the service is never promoted to the foreground.
        runOnOreoOrLater {
            createNotification(
                "org.example.voicechat.talkingVoice",
                NotificationManager.IMPORTANCE_LOW,
                "语音通话中"
            ) {
                setContentTitle("语音通话中")
                setContentText("语音通话中")
                setSmallIcon(android.R.drawable.ic_menu_call)
                setOngoing(true)
            }.also {
                // startForeground rejects an id of 0, so this id only needs to be non-zero.
                startForeground(
                    0xffffff,
                    it
                )
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        stopSelf()
    }

    override fun onBind(intent: Intent): IBinder? {
        // Returning null refuses binding, so the service runs only when started.
        return null
    }
}
