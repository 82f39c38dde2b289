/*
 * Fetches a remote backup configuration and moves the app's API and WebSocket endpoints to the
 * fastest reachable candidates. getBackupConfig tries CONFIG_URLS on an IO coroutine, saves the
 * raw body, parses it into a ConfigUriBean and passes it to checkAndApplyConfig. Under a mutex,
 * checkAndApplyConfig adds the extra headers and then probes the API, WS and match-WS lists at the
 * same time, using pingUrlsAndChooseFastest, which sends HEAD requests to every candidate at once.
 * Each winning URL overwrites its ApiConfig value and is persisted with SpUtil, and the API
 * outcome is posted as a BackConfigEvent.
 */
package com.meltabex.station01.net

import com.alibaba.fastjson.JSON
import app.upload.ApiConfig.API_BASE_URL
import app.upload.ApiConfig.WS_URL
import app.upload.ApiConfig.WS_URL_BACKUP
import app.upload.ApiConfig.CONFIG_URLS
import com.meltabex.station01.config.AppContext
import com.meltabex.station01.event.BackConfigEvent
import com.meltabex.station01.utils.SpUtil
import com.meltabex.station01.entity.ConfigUriBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.tls.OkHostnameVerifier
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit

/** One config is applied at a time: a second call waits until the first has finished. */
private val configLock = Mutex()

suspend fun checkAndApplyConfig(bean: ConfigUriBean) = configLock.withLock {
    // Headers are appended on every call, even when the URL check below returns early.
    bean.ex_headers?.let {
        AppContext.headers.addAll(it)
    }

    // coroutineScope waits for all three launches, so the lock is held until every probe has
    // finished.
    coroutineScope {

        // Only api_urls and ws_urls are checked: with both null or empty, match_ws_urls is skipped
        // even if set, and no event is posted.
        if (bean.api_urls.isNullOrEmpty() && bean.ws_urls.isNullOrEmpty()) {
            return@coroutineScope
        }

        // 统一的 OkHttpClient（提前构建一次）
        val client = OkHttpClient.Builder()
            .connectTimeout(bean.timeout, TimeUnit.SECONDS)
            .readTimeout(bean.timeout, TimeUnit.SECONDS)
            .proxy(Proxy.NO_PROXY)
            .hostnameVerifier(OkHostnameVerifier)
            .build()

        launch{
            val apiUrls = bean.api_urls ?: return@launch
            val best = pingUrlsAndChooseFastest(client, apiUrls)
            // A finished API probe always posts an event, true only for a new non-empty URL; if
            // every ping fails, best is null and false is posted. A null api_urls posts nothing.
            if (API_BASE_URL != best && !best.isNullOrEmpty()) {
                API_BASE_URL = best
                SpUtil.put(AppContext.context,"api_backconfig_pre",best)
                EventBus.getDefault().post(BackConfigEvent(true))
            }else EventBus.getDefault().post(BackConfigEvent(false))
        }
        launch{
            val wsUrls = bean.ws_urls ?: return@launch
            val best = pingUrlsAndChooseFastest(client, wsUrls)
            // The WS and match-WS probes post no event; they only update and persist a different
            // winner.
            if (WS_URL != best && !best.isNullOrEmpty()) {
                WS_URL = best
                SpUtil.put(AppContext.context,"ws_backconfig_pre",best)
            }
        }
        launch{
            val matchWsUrls = bean.match_ws_urls ?: return@launch
            val best = pingUrlsAndChooseFastest(client, matchWsUrls)
            if (WS_URL_BACKUP != best && !best.isNullOrEmpty()) {
                WS_URL_BACKUP = best
                SpUtil.put(AppContext.context,"ball_backconfig_pre", best)
            }
        }
    }
}

/**
 * 获取备用配置
 * */
fun getBackupConfig() {
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .proxy(Proxy.NO_PROXY)
        .hostnameVerifier(OkHostnameVerifier)
        .build()

    val scope = CoroutineScope(Dispatchers.IO)
    scope.launch {
        try {
            var response: Response? = null
            // URLs are tried in list order and the first 2xx wins; an unreachable URL is skipped.
            for(url in CONFIG_URLS){
                // The millisecond timestamp in the query string makes each request URL distinct.
                val request = Request.Builder()
                    .url("${url}?${System.currentTimeMillis()}")
                    .get()
                    .build()
                // A non-2xx response does not stop the loop, so after a full pass response holds
                // the last reply received.
                response = try { client.newCall(request).execute() } catch (e: IOException) { continue }
                if (response.isSuccessful) break
            }
            // An empty CONFIG_URLS list leaves response null. With no config the failure is posted.
            if(response==null || !response.isSuccessful) {
                EventBus.getDefault().post(BackConfigEvent(false))
                return@launch
            }
            val rData = response.body?.string() ?: ""
            // An empty body is not persisted but is still parsed below.
            if(rData.isNotEmpty()) SpUtil.put(AppContext.context,"host_loop_config",rData)
            val bean = JSON.parseObject(rData, ConfigUriBean::class.java)
            checkAndApplyConfig(bean)
        } catch (ex: Exception) {
            // Parse errors and exceptions thrown while applying the config also end as a failure
            // event.
            EventBus.getDefault().post(BackConfigEvent(false))
        }
    }
}

/**
 * 同时 Ping 所有 URL（用 HEAD），返回延迟最小的那个 URL；
 * 若全失败，返回 null。
 */
suspend fun pingUrlsAndChooseFastest(
    client: OkHttpClient,
    urls: List<String>
): String? = coroutineScope {
    // 并发发起 HEAD 请求
    val deferred = urls.map { url ->
        async {
            val request = Request.Builder().url(url).head().build()
            try {
                val t0 = System.nanoTime()
                val resp = client.newCall(request).execute()
                // 转毫秒
                val elapsedMs = (System.nanoTime() - t0) / 1_000_000
                // The status code is still readable after close.
                resp.close()
                if (resp.isSuccessful) {
                    return@async url to elapsedMs
                }
            } catch (_: Exception) {
                // 请求失败也不阻塞，直接返回 null
            }
            // Failed or non-2xx pings yield null and are filtered out; from [a to 120, null, c to
            // 80] c is chosen, and ties keep list order.
            null
        }
    }
    // 等待所有 HEAD 请求结束，选出延迟最小的 URL
    deferred.awaitAll()
        .filterNotNull()
        .minByOrNull { it.second }
        ?.first
}
