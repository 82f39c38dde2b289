/*
 * Uploads local files through UploadTask using credentials fetched from the server as the app
 * would, and checks that each provider's upload lands under the credentials' save path and can be
 * fetched back. credentials puts the wanted provider's bucket row first, signs in and waits for
 * the reply. upload starts the task and polls the Outcome callbacks. uploadsAndServes asserts on
 * the reported URL, the server's objects table and the downloaded bytes.
 */
package com.meltabex.station01.upload

import app.upload.ResultCallback
import app.upload.UploadCallback
import app.upload.UploadTask
import com.meltabex.station01.StandInRule
import com.meltabex.station01.entity.ComplexBucketData
import com.meltabex.station01.net.OkClientHelper
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Files go up through UploadTask with the credentials the stand-in hands out, to each provider's service. */
@RunWith(RobolectricTestRunner::class)
class UploadTaskTest {
    @get:Rule val standIn = StandInRule()

    /**
     * Records each callback. uploaded holds the reported URL, the file index and the saveUrl, and
     * the qiniu test reads that third field as the thumbnail URL.
     */
    private class Outcome : UploadCallback {
        val uploaded = mutableListOf<Triple<String, Int, String?>>()
        var finished = false
        var failed = false
        override fun onFileUploaded(url: String, index: Int, saveUrl: String?) { uploaded += Triple(url, index, saveUrl) }
        override fun onAllFinished() { finished = true }
        override fun onFileFailed() { failed = true }
    }

    /** Credentials of [provider] (the stand-in's first bucket row) for the signed-in user, as the app asks for them. */
    private fun credentials(provider: String, fileName: String): ComplexBucketData.ComplexBucketBean {
        // sortBy on a Boolean puts false first, and the sort is stable. With rows [ali, ten, aws]
        // and provider "ten", the order becomes [ten, ali, aws].
        standIn.server.state.table("buckets").sortBy { it["provider"] != provider }
        // Signing in as 10001 makes the save path avatar/10001/, which every assertion on keys and
        // URLs expects.
        standIn.signIn("10001")
        var reply: ComplexBucketData? = null
        OkClientHelper.get(standIn.app, "buckets/credentials?scene=avatar&fileName=$fileName", ComplexBucketData::class.java,
            object : ResultCallback {
                override fun onSuccess(result: Any?) { reply = result as ComplexBucketData }
                // Any failed credentials reply raises an AssertionError from the callback.
                override fun onFailure(result: Any?) = throw AssertionError(result)
            })
        standIn.await { reply != null }
        return reply!!.data
    }

    private fun file(name: String) = File(standIn.app.cacheDir, name).apply { writeBytes("bytes of $name".toByteArray()) }

    private fun upload(provider: String, vararg files: File): Outcome {
        val outcome = Outcome()
        // Constructing UploadTask is enough to start the upload. The credentials are requested
        // with the first file's name only.
        UploadTask(credentials(provider, files[0].name), files.map { it.absolutePath }, outcome)
        // If neither flag is set within waitFor's limit, the function returns anyway and the
        // assertions that follow fail.
        waitFor { outcome.finished || outcome.failed }
        return outcome
    }

    /** The first use of an SDK loads many classes: up to a minute; results arrive on the main looper or SDK threads. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        // Idles the main looper on every pass, so callbacks posted there are delivered. Callbacks
        // from SDK threads are seen through the shared flags.
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /**
     * A plain OkHttpClient, separate from the app's client, fetches the reported URL so the served
     * bytes can be compared with the file.
     */
    private fun fetch(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    /** One file: its object arrives under the credentials' save path and the reported URL serves its bytes. */
    private fun uploadsAndServes(provider: String, name: String = "a.jpg") {
        val file = file(name)
        val outcome = upload(provider, file)
        assertTrue(outcome.finished)
        // single() fails unless exactly one upload was reported. That one must be index 0.
        val (url, index, _) = outcome.uploaded.single()
        assertEquals(0, index)
        assertTrue(url, url.endsWith("avatar/10001/$name"))
        assertTrue(standIn.server.state.find("objects", "key", "avatar/10001/$name") != null)
        assertArrayEquals(file.readBytes(), fetch(url))
    }

    @Test fun aliyunOss() = uploadsAndServes("ali")

    @Test fun baiduBos() = uploadsAndServes("baidu")

    @Test fun awsS3() = uploadsAndServes("aws")

    @Test fun tencentCos() = uploadsAndServes("ten")

    @Test fun qiniuVideoWithItsFirstFrame() {
        uploadsAndServes("qiniu", "clip.mp4")
        // Uploads the same clip again and uses the third callback field, which must be the URL
        // with the "?vframe/jpg/offset/0" suffix.
        val thumb = upload("qiniu", file("clip.mp4")).uploaded.single().third!!
        assertTrue(thumb, thumb.endsWith("clip.mp4?vframe/jpg/offset/0"))
        val jpeg = fetch(thumb)
        assertEquals(0xFF.toByte(), jpeg[0]) // JPEG start of image
    }

    @Test fun severalFilesGoUpLastFirstUnderTheSaveFolder() {
        val outcome = upload("ali", file("one.jpg"), file("two.png"))
        assertTrue(outcome.finished)
        // Indices arrive as 1 then 0, so the last file goes up first.
        assertEquals(listOf(1, 0), outcome.uploaded.map { it.second })
        // The second file is stored as and_<hex and dashes>.png rather than under its own name,
        // while index 0 still serves the bytes of one.jpg.
        assertTrue(outcome.uploaded[0].first, Regex(".*/avatar/10001/and_[0-9a-f-]+\\.png").matches(outcome.uploaded[0].first))
        assertArrayEquals("bytes of one.jpg".toByteArray(), fetch(outcome.uploaded[1].first))
    }

    @Test fun aMissingFileIsRefused() {
        // The file is never written, so the task must report failure and no object may appear on
        // the server.
        val outcome = upload("ten", File(standIn.app.cacheDir, "gone.jpg"))
        assertTrue(outcome.failed)
        assertTrue(standIn.server.state.find("objects", "key", "avatar/10001/gone.jpg") == null)
    }

    @Test fun refusedUploadReportsFailure() {
        val credentials = credentials("ten", "a.jpg")
        // The credentials are obtained first and the table is cleared afterwards, so the service
        // refuses an upload made with a key it no longer holds.
        standIn.server.state.table("credentials").clear() // the service no longer knows the key
        val outcome = Outcome()
        UploadTask(credentials, listOf(file("a.jpg").absolutePath), outcome)
        waitFor { outcome.finished || outcome.failed }
        assertTrue(outcome.failed)
        assertTrue(outcome.uploaded.isEmpty())
    }
}
