package com.meltabex.station01.net

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.common.util.system.device.NetworkUtil
import app.listener.DownloadListener
import app.upload.ApiConfig
import app.upload.ResultCallback
import com.alibaba.fastjson.JSON
import com.meltabex.station01.config.AppContext
import com.meltabex.station01.utils.SpUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import java.io.File
import java.io.IOException

/**
 * The app's calls to its backend at [ApiConfig.API_BASE_URL]. Every call sends the stored user token
 * (SpUtil "token") and the backup line's extra headers ([AppContext.headers]). The reply is parsed
 * with fastjson into the class the caller passes and handed to `onSuccess` on the main thread; a
 * failure (the exception, or the server's message for an HTTP error) goes to `onFailure`, also on
 * the main thread. A reply whose own `code` is not 200 is still a reply: the caller reads its `msg`.
 */
class OkClientHelper {

    /** The one HTTP client: `client()` gives the OkHttpClient, `client.get/request` send like [get], sockets open on it. */
    class Client internal constructor(private val http: OkHttpClient) : WebSocket.Factory by http {
        operator fun invoke(): OkHttpClient = http
        fun get(ctx: Context?, url: String, cls: Class<*>, cb: ResultCallback) = send(ctx, url, null, cls, cb)
        fun request(ctx: Context?, url: String, cls: Class<*>, cb: ResultCallback) = send(ctx, url, null, cls, cb)
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())

        /** An open socket holds one of its host's dispatcher places: the match and chat sockets would leave requests none of the default five. */
        val client = Client(OkHttpClient.Builder().dispatcher(Dispatcher().apply { maxRequestsPerHost = maxRequests }).build())

        fun get(ctx: Context?, url: String, cls: Class<*>, cb: ResultCallback) = send(ctx, url, null, cls, cb)
        fun getJson(ctx: Context?, url: String, cls: Class<*>, cb: ResultCallback) = send(ctx, url, null, cls, cb)
        fun request(ctx: Context?, url: String, cls: Class<*>, cb: ResultCallback) = send(ctx, url, null, cls, cb)
        fun requestAsync(ctx: Context?, url: String, cls: Class<*>, cb: ResultCallback) = send(ctx, url, null, cls, cb)
        fun fetch(ctx: Context?, url: String, cls: Class<*>, cb: ResultCallback) = send(ctx, url, null, cls, cb)

        fun post(ctx: Context?, url: String, body: FormBody, cls: Class<*>, cb: ResultCallback) = send(ctx, url, body, cls, cb)
        fun postForActivity(ctx: Context?, url: String, body: FormBody, cls: Class<*>, cb: ResultCallback) = send(ctx, url, body, cls, cb)
        fun postForm(ctx: Context?, url: String, body: FormBody, cls: Class<*>, cb: ResultCallback) = send(ctx, url, body, cls, cb)
        fun postFormJson(ctx: Context?, url: String, body: FormBody, cls: Class<*>, cb: ResultCallback) = send(ctx, url, body, cls, cb)

        /** Saves [url] as getExternalFilesDir("downFile")/NetworkUtil.fileName(url), where the caller reads it back. */
        fun download(url: String, listener: DownloadListener) =
            save(url, File(AppContext.context.getExternalFilesDir("downFile"), NetworkUtil.fileName(url)), listener)

        /** Saves the app update as getExternalFilesDir("apk")/app_<version with _>.apk. */
        fun downloadFile(ctx: Context, path: String, version: String, listener: DownloadListener) =
            save(path, File(ctx.getExternalFilesDir("apk"), "app_${version.replace(".", "_")}.apk"), listener)

        private fun send(ctx: Context?, url: String, body: FormBody?, cls: Class<*>, cb: ResultCallback) {
            val builder = Request.Builder().url(ApiConfig.API_BASE_URL + url)
            val token = SpUtil.getString(ctx ?: AppContext.context, "token", "")
            if (!token.isNullOrEmpty()) builder.header("token", token)
            AppContext.headers.toList().forEach { h -> if (h.key != null && h.value != null) builder.header(h.key!!, h.value!!) }
            if (body != null) builder.post(body)
            client().newCall(builder.build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = deliver(ctx) { cb.onFailure(e) }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val text = response.use { it.body?.string() ?: "" }
                        if (!response.isSuccessful) {
                            val msg = runCatching { JSON.parseObject(text).getString("msg") }.getOrNull()
                            deliver(ctx) { cb.onFailure(msg ?: "HTTP ${response.code}") }
                        } else {
                            val reply = JSON.parseObject(text, cls) ?: throw IOException("empty reply")
                            deliver(ctx) { cb.onSuccess(reply) }
                        }
                    } catch (e: Exception) {
                        deliver(ctx) { cb.onFailure(e) }
                    }
                }
            })
        }

        /** On the main thread, unless the calling screen is gone by then. */
        private fun deliver(ctx: Context?, action: () -> Unit) {
            main.post { if (!(ctx is Activity && ctx.isDestroyed)) action() }
        }

        private fun save(url: String, file: File, listener: DownloadListener) {
            client().newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    main.post { listener.onFailed() }
                }

                override fun onResponse(call: Call, response: Response) {
                    // Written aside first, so a broken download never looks like a saved file.
                    val part = File(file.path + ".part")
                    try {
                        response.use {
                            if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                            val total = it.body!!.contentLength()
                            file.parentFile?.mkdirs()
                            var done = 0L
                            var percent = -1
                            it.body!!.byteStream().use { input ->
                                part.outputStream().use { out ->
                                    val buf = ByteArray(8192)
                                    while (true) {
                                        val n = input.read(buf)
                                        if (n < 0) break
                                        out.write(buf, 0, n)
                                        done += n
                                        if (total > 0 && (done * 100 / total).toInt() != percent) {
                                            percent = (done * 100 / total).toInt()
                                            val p = done.toFloat() / total
                                            main.post { listener.onProgress(p, total.toString()) }
                                        }
                                    }
                                }
                            }
                        }
                        if (!part.renameTo(file)) throw IOException("cannot save $file")
                        main.post { listener.onSuccess() }
                    } catch (e: Exception) {
                        part.delete()
                        main.post { listener.onFailed() }
                    }
                }
            })
        }
    }
}
