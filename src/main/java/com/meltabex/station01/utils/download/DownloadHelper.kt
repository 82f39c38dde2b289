package com.meltabex.station01.utils.download

import android.content.Context
import app.listener.DownloadListener
import com.meltabex.station01.net.OkClientHelper
import lib.common.util.file.FileStorage
import java.io.File

/**
 * Downloads a chat file once: it is kept as getExternalFilesDir("downFile")/<file name of the URL>,
 * and a file already there is reported done at once. Progress goes from 0 to 1 with the URL, on the
 * main thread; 1 only once the file is complete. A failed download reports nothing.
 */
class DownloadHelper private constructor() {
    fun interface OnProgress {
        fun onProgress(progress: Float, url: String)
    }

    fun download(context: Context, url: String, listener: OnProgress) {
        if (File(context.getExternalFilesDir("downFile"), FileStorage.getFileName(url)).exists()) {
            listener.onProgress(1f, url)
            return
        }
        OkClientHelper.download(url, object : DownloadListener {
            override fun onProgress(progress: Float, total: String) = listener.onProgress(minOf(progress, 0.99f), url)
            override fun onSuccess() = listener.onProgress(1f, url)
            override fun onFailed() {}
        })
    }

    companion object {
        private val instance = DownloadHelper()

        @JvmStatic
        fun getInstance() = instance
    }
}
