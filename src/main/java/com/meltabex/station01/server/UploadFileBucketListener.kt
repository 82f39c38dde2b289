/*
 * Starts the upload described by an UploadInfo once bucket credentials arrive, or fails the
 * message when none arrive. A non-null bean gets info.path as its credentials path, and an
 * UploadTask for that one file reports to UploadFileCallback. A null bean posts a status-2
 * MsgIdPair, sets the local message to status 2 and removes the message from SocketThread's
 * uploading entries.
 */
package com.meltabex.station01.server

import com.meltabex.station01.entity.ComplexBucketData
import lib.station.app.model.MsgIdPair
import lib.station.app.model.UploadInfo
import app.upload.UploadTask
import org.greenrobot.eventbus.EventBus

/**上传*/
internal class UploadFileBucketListener(
    private val info: UploadInfo,
    private val thread: SocketThread
) : (ComplexBucketData.ComplexBucketBean?) -> Unit {
    override fun invoke(bean: ComplexBucketData.ComplexBucketBean?) {
        bean?.let {
            bean.credentials.path = info.path
            UploadTask(it, listOf(info.path),
                UploadFileCallback(info, thread, it)
            )
        }
        if (bean == null) {
            EventBus.getDefault().post(
                MsgIdPair(
                    msgId = info.msgId,
                    status = 2,
                    title = info.title
                )
            )
            thread.updateLocalMsg(
                info.msgId,
                status = 2
            )
            // On this path no UploadFileCallback is created, so the uploading entry is cleared
            // here.
            thread.removeUploading(info.msgId)
        }
    }
}
