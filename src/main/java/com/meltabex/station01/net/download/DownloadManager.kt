package com.meltabex.station01.net.download

import android.content.Context
import android.widget.Toast
import app.listener.DownloadListener
import com.meltabex.station01.net.OkClientHelper

/**
 * The chat's file downloads: [download] saves the URL's file as getExternalFilesDir("downFile")/<its
 * file name> (OkClientHelper.download) and reports the progress, 0 to 1, with the URL asked for.
 */
class DownloadManager private constructor() {

    fun download(ctx: Context, url: String, progress: (Float, String) -> Unit) {
        OkClientHelper.download(url, object : DownloadListener {
            override fun onSuccess() = progress(1f, url)

            override fun onFailed() = Toast.makeText(ctx, "下载失败", Toast.LENGTH_SHORT).show()

            override fun onProgress(p: Float, total: String) = progress(p, url)
        })
    }

    companion object {
        val instance by lazy { DownloadManager() }
    }
}
