/*
 * Receives the bucket credentials fetched for a message and either starts the file upload or marks
 * the message as failed. With a bean, the credentials get the local path, and an UploadTask for
 * that single file reports to PostNiuCloudCallback. With null, a MsgIdPair with status 2 is posted
 * on the EventBus and the local message is updated to status 2.
 */
package com.meltabex.station01.server

import com.meltabex.station01.entity.ComplexBucketData
import lib.station.app.model.MsgIdPair
import app.upload.UploadTask
import org.greenrobot.eventbus.EventBus

/**上传数据*/
internal class PostNiuCloudBucketListener(
    private val msgId: String,
    private val title: String,
    private val thread: SocketThread,
    private val path: String,
    private val type: String,
    private val contentType: String
) : (ComplexBucketData.ComplexBucketBean?) -> Unit {
    override fun invoke(bean: ComplexBucketData.ComplexBucketBean?) {
        bean?.let {
            bean.credentials.path = path
            UploadTask(it, listOf(path),
                PostNiuCloudCallback(msgId, title, thread, it, type, contentType, path)
            )
        }
        // Status 2 is the same value that PostNiuCloudCallback's failure path writes.
        if (bean == null) {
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
    }
}
