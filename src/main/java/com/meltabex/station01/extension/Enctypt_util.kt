/*
 * Decrypts configuration text and restores saved server addresses at startup. decrypt RSA-decrypts
 * JSON-array chunks with keyBytes; initIpConfig copies saved SpUtil values into ApiConfig and, in
 * the main process, hands a saved host configuration to checkAndApplyConfig.
 */
package com.meltabex.station01.extension

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import com.alibaba.fastjson.JSON
import com.meltabex.station01.entity.ConfigUriBean
import com.meltabex.station01.net.checkAndApplyConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.upload.ApiConfig
import app.upload.UrlUtils
import com.meltabex.station01.utils.SpUtil
import lib.common.base.util.crypto.RsaUtil

/**
 * Held as bytes and rebuilt into a String for every RsaUtil.decrypt call.
 */
val keyBytes: ByteArray =
    "YOUR_PRIVATE_KEY".toByteArray()

/**
 * A valid URL is returned unchanged; otherwise text must be a JSON array of RSA chunks, decrypted
 * in order and joined. Null stays null.
 */
fun String?.decrypt(): String? {
    val text = this ?: return null
    // Assigned only after the whole loop, so any failure returns an empty string, never null or
    // partial text.
    var decryptUrl = ""
    try {
        if (UrlUtils.isValidUrl(text))
            return text

        val sb = StringBuilder()
        val decryptList = JSON.parseArray(text, String::class.java)
        decryptList.forEach {
           sb.append(RsaUtil.decrypt(it, String(keyBytes)))
        }
        decryptUrl = sb.toString()
    } catch (e: Exception) {
    }
    return decryptUrl
}

fun Context.initIpConfig() {
    // Each saved value overrides its ApiConfig field only when present; absent keys keep the
    // current value.
    SpUtil.getString(this, "api_backconfig_pre", null)?.apply {
        ApiConfig.API_BASE_URL = this
    }

    SpUtil.getString(this, "ws_backconfig_pre", null)?.apply {
        ApiConfig.WS_URL = this
    }
    SpUtil.getString(this, "ball_backconfig_pre", null)?.apply {
        ApiConfig.WS_URL_BACKUP = this
    }
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val runningAppProcessList = manager.runningAppProcesses
    // Only the app's main process applies the saved backup host config
    if ((runningAppProcessList != null)) for (app in runningAppProcessList) {
        // Main process means the same pid as this one and a name equal to the package name.
        if ((app.pid == Process.myPid()) && (packageName == app.processName)) {
            SpUtil.getString(this@initIpConfig.applicationContext, "host_loop_config", null)?.apply {
                // Runs on an IO coroutine, so initIpConfig returns before checkAndApplyConfig
                // finishes; parse errors are only printed.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val backUrl = JSON.parseObject(this@apply, ConfigUriBean::class.java)
                        checkAndApplyConfig(backUrl)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            return
        }
    }
}
