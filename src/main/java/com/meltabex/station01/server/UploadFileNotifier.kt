/*
 * Invoked with postMsg's result to end the uploading state for the message in its UploadInfo.
 */
package com.meltabex.station01.server

import lib.station.app.model.UploadInfo

/**已上传*/
internal class UploadFileNotifier(
    private val thread: SocketThread,
    private val info: UploadInfo
) : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        thread.removeUploading(info.msgId)
    }
}
