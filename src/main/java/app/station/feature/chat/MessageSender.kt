package app.station.feature.chat

import android.app.Activity
import app.upload.ResultCallback
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.upload.ResponseUtil
import okhttp3.FormBody

/**
 * Sends a live-room chat message (POST send_room_msg {room_id, content}); the room gets it back over
 * the chat socket. [done] gets the reply's code and msg, or -1 and the failure's text.
 */
object MessageSender {
    fun send(act: Activity, roomId: String?, content: String, done: (code: Int, data: Any?, msg: String?) -> Unit) {
        OkClientHelper.post(act, "send_room_msg", FormBody.Builder().add("room_id", roomId.orEmpty()).add("content", content).build(),
            BaseResData::class.java, object : ResultCallback {
                override fun onSuccess(result: Any?) {
                    val reply = result as BaseResData
                    done(reply.code, reply, reply.msg)
                }

                override fun onFailure(error: Any?) = done(-1, error, ResponseUtil.getMessage(error))
            })
    }
}
