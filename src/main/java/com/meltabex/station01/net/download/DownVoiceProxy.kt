/*
 * Downloads voice files by URL into the app's audio directory, each on its own thread, with at
 * most one running task per URL. downloadVoice records the URL in arrayList and starts a
 * DownloadTask, and the task removes it when it finishes or throws, so a repeat call for a URL
 * still in progress does nothing. On a URL's first 404 the task marks it in areaReverseArrayList
 * and requests ImageUrls.reverseArea(url) instead. A later 404 of that same marked URL clears the
 * mark without retrying, and a success, another status or an exception also clears it.
 */
package com.meltabex.station01.net.download

import com.meltabex.station01.core.App
import com.meltabex.station01.net.OkClientHelper
import lib.common.util.file.FileStorage
import lib.station.app.log.LogUtil
import com.meltabex.station01.util.ImageUrls
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream

class DownVoiceProxy {
    companion object{
        /**
         * One proxy per process, built on first access; Kotlin's default lazy mode synchronizes
         * that creation.
         */
        private val instanceLazy: Lazy<DownVoiceProxy> = lazy(DownProxyInitializer)
        val instance: DownVoiceProxy by instanceLazy
    }
    private val array: Lazy<ArrayList<String>> = lazy(ArrayInitializer)
    val arrayList: ArrayList<String> by array
    /**
     * URLs whose first 404 started a download of ImageUrls.reverseArea(url); a second 404 while a
     * URL is listed stops further retries for it.
     */
    private val areaReverseArray: Lazy<ArrayList<String>> = lazy(AreaReverseArrayInitializer)
    val areaReverseArrayList: ArrayList<String> by areaReverseArray

    @Synchronized
    fun downloadVoice(s: String?) {
        if (s == null) {
            return
        }
        // arrayList holds URLs being downloaded; a URL already in it is skipped until its task
        // removes it. Both lists are read and changed only while holding this proxy's lock.
        if (!arrayList.contains(s)) {
            arrayList.add(s)
            // Each URL gets its own plain thread, and the lock is released before the request
            // runs, so different URLs download in parallel.
            Thread(DownloadTask(s)).start()
        }
    }

    inner class DownloadTask(bean: String) : Runnable {
        private val url = bean


        override fun run() {
            val request: Request = Request.Builder()
                .url(url)
                .addHeader("referer", "https://media.example")
                .build()
            // execute blocks this worker thread until the response arrives or the call fails.
            val call: Call = OkClientHelper.client().newCall(request)
            try {
                val response: Response = call.execute()


                // Only exactly 200 counts as success; a 206, for example, falls into the else
                // branch and is handled like any other non-404 status.
                if (response.code == 200) {
                    // App.context!! throws if no context is set; the catch below then clears this
                    // URL from both lists.
                    val file: File = FileStorage.getDir(App.context!!, "audio")
                    if (!file.exists())
                        file.mkdirs()
                    // Passing false for append overwrites an earlier file of the same name; use
                    // closes the stream even if the write throws, and bytes() reads the whole body
                    // into memory first.
                    val outputStream = FileOutputStream(File(file, FileStorage.fileName(url)), false)
                    outputStream.use { it.write(response.body!!.bytes()) }


                    // A success clears any retry mark for this URL.
                    synchronized(this@DownVoiceProxy) {
                        if (areaReverseArrayList.contains(url)) {
                            areaReverseArrayList.remove(url)
                        }
                    }

                } else synchronized(this@DownVoiceProxy) {
                    if (404 == response.code) {
                        // 首次 404 时改用另一区域的地址重新下载
                        if (!areaReverseArrayList.contains(url)) {
                            areaReverseArrayList.add(url)
                            // This runs while holding the lock, and downloadVoice synchronizes on
                            // the same proxy; the monitor is reentrant, so the call does not
                            // block.
                            downloadVoice(ImageUrls.reverseArea(url))
                        } else {
                            if (areaReverseArrayList.contains(url)) {
                                areaReverseArrayList.remove(url)
                            }
                        }
                    } else {
                        if (areaReverseArrayList.contains(url)) {
                            areaReverseArrayList.remove(url)
                        }
                    }
                }
                // Reached only when nothing threw; the catch performs the same removal.
                synchronized(this@DownVoiceProxy) { arrayList.remove(url) }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.write("DownVoiceProxy : ${e} : ${e.message}", System.currentTimeMillis())
                // Any failure, such as a missing body or a storage error, ends the task without a
                // retry and frees the URL for a later request.
                synchronized(this@DownVoiceProxy) {
                    arrayList.remove(url)
                    if (areaReverseArrayList.contains(url)) {
                        areaReverseArrayList.remove(url)
                    }
                }
            }
        }
    }
}
