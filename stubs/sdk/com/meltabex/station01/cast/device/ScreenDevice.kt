// Stands in for the TV-casting (DLNA) SDK behind the app's cast wrapper: one stand-in TV on the
// network. It plays what it is sent (the URL it holds) and reports to the listener like a TV would.
package com.meltabex.station01.cast.device

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.meltabex.station01.module.replay.PlayerStateListener

class ScreenDevice(activity: Activity) {
    private var listener: PlayerStateListener? = null

    /** What the TV plays now; null while nothing is cast. */
    var url: String? = null
        private set

    init {
        last = this
    }

    fun setListener(listener: PlayerStateListener) {
        this.listener = listener
    }

    /** Sends [url] to the TV; it reports back that it plays it. */
    fun cast(url: String?) {
        if (url.isNullOrEmpty()) return
        this.url = url
        main.post { listener?.onSuccess() }
    }

    /** Another video on the TV already playing. */
    fun switchUrl(url: String?) {
        if (this.url != null && !url.isNullOrEmpty()) this.url = url
    }

    private var castCallback: ScreenCastCallback? = null

    fun setCastCallback(callback: ScreenCastCallback) {
        castCallback = callback
    }

    /** The live room's form: sends [url] to the TV, which answers onSuccess, or onFail for no stream. */
    fun startCast(url: String?) {
        if (url.isNullOrEmpty()) {
            main.post { castCallback?.onFail() }
            return
        }
        this.url = url
        main.post { castCallback?.onSuccess() }
    }

    fun stopCast() = disconnect()

    fun updateCast(url: String?) = switchUrl(url)

    /** The TV stops and is let go. */
    fun disconnect() {
        url = null
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())

        /** The device last made (what the stand-in TV shows). */
        @JvmStatic
        var last: ScreenDevice? = null
            private set
    }
}
