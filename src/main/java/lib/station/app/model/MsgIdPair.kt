package lib.station.app.model

/**
 * A sent message changed state: the local message [msgId] now has [status] (0 sent, 2 failed,
 * 2 also after an upload put its file's URL in place) in the chat with [title] (the other user or
 * the group); [secondMid] is the mid the server gave it. Open chats find the message by either mid
 * (first/firstMid = msgId, second/secondMid) and read it again from the database.
 */
class MsgIdPair(val msgId: String, val status: Int, val title: String?, val secondMid: String? = null) {
    val firstMid get() = msgId
    val first get() = msgId
    val second get() = secondMid
}
