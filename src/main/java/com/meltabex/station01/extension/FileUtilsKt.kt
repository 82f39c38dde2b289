/*
 * Formats count text into short labels and saves remote images and videos into the public
 * Downloads folder. After each copy it broadcasts a media scan so the file shows up at once.
 * Images get a file name from the URL and are fetched on a background thread through Glide's
 * cache. Videos are tracked in downList, which ignores a URL already being handled. A video is
 * copied from the app's downFile folder, or downloaded there first. Results reach the caller as
 * status strings through action.
 */
@file:JvmName("FileUtilsKt")

package com.meltabex.station01.extension

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.meltabex.station01.net.OkClientHelper
import app.common.util.system.device.NetworkUtil
import app.listener.DownloadListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.jsoup.Jsoup
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigDecimal
import java.util.Collections

// 文件操作工具类

val downList by lazy { Collections.synchronizedSet(HashSet<String>()) }

/**
 * Below 1000 the text is returned unchanged, below 10000 it is shown in thousands with "k", and
 * otherwise in ten-thousands with "w". Null, empty or non-integer text gives "0". Example: "1234"
 * becomes 1.234, rounded half up to "1.2k". "9999" gives "10.0k", and "25000" gives "2.5w".
 */
fun formatCount(count: String?): String {
    var mcount = "0"
    count?.takeIf { it.isNotEmpty() }?.run {
        try {
            var intCount = this.toInt()
            if (intCount < 1000) {
                mcount = this
            } else if (intCount < 10000) {
                val tempCount = intCount.toDouble() / 1000
                val bigDecimal = BigDecimal(tempCount)
                val setScaleCount = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP)
                mcount = setScaleCount.toDouble().toString() + "k"
            } else if (intCount >= 10000) {
                val tempCount = intCount.toDouble() / 10000
                val bigDecimal = BigDecimal(tempCount)
                val setScaleCount = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP)
                mcount = setScaleCount.toDouble().toString() + "w"
            }
        } catch (e: Exception) {
            // 无法解析为数字时返回 "0"
        }
    }
    return mcount
}

/** [formatCount] of this text, for callers that write `count.formatCount()`. */
@JvmName("formatCountOf")
fun String?.formatCount(): String = formatCount(this)


/**
 * 复制文件 input:[inFile, copyToFile]
 */
fun copyFile(inFile: File, copyToFile: File) {
    // Copies in 1024-byte chunks until read reports end of file; an existing target is
    // overwritten, not appended to.
    val fis = FileInputStream(inFile)
    val fos = FileOutputStream(copyToFile)
    var len = 0
    val buf = ByteArray(1024)
    while (fis.read(buf).also { len = it } > 0) {
        fos.write(buf, 0, len)
        fos.flush()
    }
    fos.close()
    fis.close()
}

fun Activity.downloadPic(imageUrl: String?, action: (String) -> Unit) {
    // A null URL reports "下载失败" at once and starts no thread.
    imageUrl ?: run {
        action("下载失败")
        return
    }

    // Takes the last path segment with any query removed, so "a/b/cat.png?w=2" gives "cat.png".
    var fileName = if (imageUrl.contains("?")) {
        imageUrl.substring(0, imageUrl.indexOf("?"))
            .let { it.substring(it.lastIndexOf("/") + 1) }
    } else {
        imageUrl.substring(imageUrl.lastIndexOf("/") + 1)
    }


    // The check is a substring test, so "cat" becomes "cat.jpg" while any name containing ".png"
    // anywhere is kept as is.
    if (!fileName.contains(".jpg") && !fileName.contains(".png") && !fileName.contains(".gif")) {
        fileName += ".jpg"
    }

    // A separate thread is needed because saveImageTask blocks on Glide's get().
    Thread {
        saveImageTask(imageUrl, fileName, action)
    }.start()
}

@JvmName("downloadPicOf")
fun downloadPic(activity: Activity, imageUrl: String?, action: (String) -> Unit) = activity.downloadPic(imageUrl, action)

private fun Activity.saveImageTask(
    imageUrl: String,
    fileName: String,
    action: (String) -> Unit
) {
    try {
        // Blocks until Glide has the image in its disk cache and returns that cached file, which
        // is then copied into Downloads.
        val fileB = Glide.with(applicationContext)
            .applyDefaultRequestOptions(RequestOptions())
            .downloadOnly()
            .load(imageUrl)
            .submit()
            .get()
        val directFile = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
        copyFile(inFile = fileB, copyToFile = File(directFile, fileName))
        //必须发送广播文件，才会立即显示
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = Uri.fromFile(File(directFile, fileName))
        sendBroadcast(intent)
        // Callbacks run on the UI thread only while the activity is not finishing; any exception
        // from fetch, copy or broadcast reports failure instead.
        if (!isFinishing)
        runOnUiThread { notifySaved(action) }
    } catch (e: Exception) {
        if (!isFinishing)
        runOnUiThread { notifySaveFailed(action) }
    }
}

private fun notifySaved(action: (String) -> Unit) {
    action("已保存至下载列表")
}

private fun notifySaveFailed(action: (String) -> Unit) {
    action("保存失败")
}

fun Activity.downVideo(url: String, action: (String) -> Unit) {
    // add returns false for a URL already in progress, so a repeat request returns without calling
    // action. The success and failure paths remove the URL afterwards so it can be requested
    // again.
    if (!downList.add(url)) return
    val file = File(getExternalFilesDir("downFile"), NetworkUtil.fileName(url))
    // A file already in downFile skips the network and is only copied to Downloads on a new
    // thread.
    if (file.exists()) {
        Thread {
            saveDownloadedFile(url, action)
        }.start()
    } else {
        // onSuccess copies from the same downFile path checked above.
        OkClientHelper.download(url, object : DownloadListener {
            override fun onSuccess() {
                val directFile = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
                val totalFile = File(directFile, NetworkUtil.fileName(url))
                val inFile =
                    File(getExternalFilesDir("downFile"), NetworkUtil.fileName(url))
                copyFile(inFile, totalFile)
                //必须发送广播文件，才会立即显示
                val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                intent.data = Uri.fromFile(totalFile)
                sendBroadcast(intent)
                action("下载成功")
                downList.remove(url)
            }

            override fun onProgress(progress: Float, total: String) {
            }

            override fun onFailed() {
                downList.remove(url)
                action("下载失败")
            }

        })
    }
}

private fun Activity.saveDownloadedFile(url: String, action: (String) -> Unit) {
    // runCatching turns any copy or broadcast exception into a "下载失败" report, and the URL leaves
    // downList whatever the outcome.
    runCatching {
        val directFile = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
        val totalFile = File(directFile, NetworkUtil.fileName(url))
        val inFile =
            File(getExternalFilesDir("downFile"), NetworkUtil.fileName(url))
        copyFile(inFile, totalFile)
        //必须发送广播文件，才会立即显示
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = Uri.fromFile(totalFile)
        sendBroadcast(intent)
    }.onSuccess {
        action("下载成功")
    }.onFailure { it.printStackTrace(); action("下载失败") }
    downList.remove(url)
}

// 去掉图片上的固定宽高，让图片按宽度自适应
fun String.fitImagesInHtml(): String {
    // Jsoup.parse builds a whole document, so the result carries html, head and body wrappers even
    // for a fragment.
    val doc = Jsoup.parse(this)
    val imgElements = doc.select("img")
    for (imgElement in imgElements) {
        val style = imgElement.attr("style")
        // The whole style is dropped when it sets width or height, so "width:300px;margin:0" loses
        // its margin too.
        if (style.contains("width:") || style.contains("height:")) {
            imgElement.removeAttr("style")
        }
        imgElement.attr("width", "100%").attr("height", "auto")
    }
    return doc.toString()
}
