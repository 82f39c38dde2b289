/*
 * Handles upload results for a message started by PostNiuCloudBucketListener. On failure it posts
 * a status-2 MsgIdPair and writes status 2 to the local message. On success it builds a form with
 * the recipient, type, content type, the uploaded URL as content, a remark and the verify value.
 * It then records the URL on the shared credentials and hands both to SocketThread.postMsg with a
 * result handler that ignores the outcome. Unlike UploadFileCallback, it does not call
 * removeUploading on either path.
 */
package com.meltabex.station01.server

import com.meltabex.station01.entity.ComplexBucketData
import com.meltabex.station01.net.download.DownVoiceProxy
import lib.common.util.file.FileStorage
import lib.station.app.model.MsgIdPair
import app.upload.UploadCallback
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus

internal class PostNiuCloudCallback(
    private val msgId: String,
    private val title: String,
    private val thread: SocketThread,
    private val bean: ComplexBucketData.ComplexBucketBean,
    private val type: String,
    private val contentType: String,
    private val path: String
) : UploadCallback {
    override fun onFileFailed() {
        EventBus.getDefault().post(
            MsgIdPair(
                msgId = msgId,
                status = 2,
                title = title
            )
        )
        thread.updateLocalMsg(
            msgId,
            status = 2
        )
    }

    override fun onFileUploaded(url: String?, index: Int, extra: String?) {
        val formBuilder = FormBody.Builder()
        // uid is forced non-null, so a missing one throws before anything is posted.
        formBuilder.add("to", bean.credentials.uid!!).add("type", type)
            .add("content_type", contentType)

        // A contentType outside these four still posts the form, carrying only to, type and
        // content_type.
        when (contentType) {
            "voice" -> {
                // A null url becomes the text "null" through the template; a voice remark defaults
                // to "1" when the credentials have none.
                formBuilder.add("content", "$url")
                    .add("remark", bean.credentials.remark ?: "1")
                    .add("verify", bean.credentials.verify!!)
                // Voice uploads are also downloaded into local audio storage through the shared
                // proxy, which ignores a null url.
                DownVoiceProxy.instance.downloadVoice(url)
                bean.credentials.resourceUrl = url
            }
            "video" -> {
                // 视频文件
                formBuilder.add("content", "$url")
                    .add("remark", "$extra")
                    .add("verify", bean.credentials.verify!!)
                // extra (the video's snapshot) is sent as the remark, as UploadFileCallback does.
                bean.credentials.remark = extra
                bean.credentials.resourceUrl = url
            }
            "file" -> {
                // 其他文件
                formBuilder.add("content", "$url")
                    .add("remark", bean.credentials.remark!!)
                    .add("verify", bean.credentials.verify!!)
                // File uploads need a remark already on the credentials; the remark!! above throws
                // when it is null.
                bean.credentials.resourceUrl = url
            }
            "img" -> {
                // 图片
                formBuilder.add("content", "$url")
                    .add("remark", FileStorage.imageInfo(path))
                    .add("verify", bean.credentials.verify!!)
                bean.credentials.resourceUrl = url
            }
        }
        // The credentials go along with the form, now holding resourceUrl and, for video, the new
        // remark.
        thread.postMsg(formBuilder.build(),
            bean.credentials,
            PostNiuCloudIgnoreResult
        )
    }

    /**
     * Nothing happens here; the per-file handlers above cover both outcomes.
     */
    override fun onAllFinished() {

    }
}
