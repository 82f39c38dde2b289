/*
 * Builds outgoing chat message beans and runs the offline sync. One request fetches pending data.
 * A background thread then writes messages, recent chats, revokes and deletions to the local
 * database and announces the changes over EventBus. Two file-level values are shared. The first is
 * a busy flag that stops overlapping fetches. The second is an in-memory list of friend-applicant
 * uids, mirrored to preferences together with a pending count. fetchOfflineMsg fills that list and
 * the count, restoreApplyUids reloads the list from preferences, and the small helpers at the end
 * read or change it.
 */
package com.meltabex.station01.module.chat

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.google.gson.Gson
import com.meltabex.station01.core.App
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.entity.msg.OffLineData
import com.meltabex.station01.entity.socket.SocketEventBean
import com.meltabex.station01.module.contact.NewNotifyActivity
import com.meltabex.station01.module.windows.PCLoginConfirmAct
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.config.AppContext
import com.meltabex.station01.event.AddFriendEvent
import com.meltabex.station01.event.ApplyCountEvent
import com.meltabex.station01.event.ChatRefreshEvent
import com.meltabex.station01.event.MsgListEvent
import com.meltabex.station01.event.MsgSyncEvent
import com.meltabex.station01.event.RecentChatEvent
import com.meltabex.station01.util.ImageUrls
import app.upload.ResultCallback
import lib.station.app.log.LogUtil
import com.meltabex.station01.utils.SpUtil
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil

// 离线拉取忙标志
private val offlineFetching = AtomicBoolean(false)

// 申请好友 uid 列表
private val applyUids by lazy { mutableListOf<String>() }

// ====== MsgBean 创建辅助 ======

inline fun createMsg(msgType: Int, con: String, uid: String, function: (MsgBean) -> Unit): MsgBean {
    // The result is an outgoing friend message that is already marked read, with msgStatus 1.
    // function runs last, so the caller can override any field set here. mid and sendId both come
    // from the current milliseconds: uid "u7" at 5000 ms gives mid "u75000" and sendId
    // "verify:5000".
    return MsgBean().apply {
        type = "friend"
        // For the media codes 1 to 4, con is a local path, so it is also kept in localAudioPath.
        if (msgType == 1 || msgType == 2 || msgType == 3 || msgType == 4) {
            localAudioPath = con
        }
        content = con
        // The timestamp is in whole seconds, while mid and sendId use milliseconds.
        timestamp = (System.currentTimeMillis() / 1000).toInt()
        msgStatus = 1
        orientation = 1
        mid = uid + System.currentTimeMillis()
        // Any code outside 1 to 5, including 0, falls back to "txt".
        content_type = when (msgType) {
            1 -> "img"
            2 -> "voice"
            3 -> "video"
            4 -> "file"
            5 -> "call"
            else -> "txt"
        }
        isRead = true
        sendId = "verify:" + System.currentTimeMillis()
        function(this)
    }
}

// ====== 离线消息批量拉取 ======

fun Context.fetchOfflineMsg() {
    // The busy flag is released in onFailure, when the reply carries no data, in the catch below
    // when the worker thread cannot start, or when processOffline ends. Any call made in between
    // returns here without doing anything.
    if (offlineFetching.get()) return
    // The flag is set before the asynchronous request, so a second call made while the reply is
    // pending returns at once.
    offlineFetching.set(true)

    // The request is made with OffLineData::class.java as the result type.
    OkClientHelper.requestAsync(this, "get_off_line_msg", OffLineData::class.java,
        object : ResultCallback {
            override fun onFailure(ret: Any) {
                offlineFetching.set(false)
            }

            override fun onSuccess(ret: Any) {
                try {
                    // When the stored applicant count for this user is zero, the in-memory list is
                    // emptied, so every applicant in this reply counts as new. Errors while
                    // reading preferences are ignored.
                    if (SpUtil.getInt(this@fetchOfflineMsg, "applyFriendCount" + App.userId, 0) == 0) {
                        applyUids.clear()
                    }
                } catch (_: Exception) {}

                val offLineBean = (ret as OffLineData).data
                // With no payload no worker thread starts, so the flag has to be released here.
                if (offLineBean == null) offlineFetching.set(false)
                if (offLineBean != null) {
                    val context = this@fetchOfflineMsg
                    if (offLineBean.pc_login != null) {
                        // The PC login prompt opens on the callback thread, before the database
                        // work begins.
                        showPcLoginConfirm(offLineBean.pc_login)
                    }
                    try {
                        // The database work runs off the calling thread, and the busy flag is
                        // cleared when processOffline finishes or fails.
                        Thread {
                            try {
                                // The full reply is passed along as well, because processOffline
                                // reads data.data.msg from it.
                                processOffline(offLineBean, ret, context)
                            } finally {
                                offlineFetching.set(false)
                            }
                        }.start()
                    } catch (e: Exception) {
                        offlineFetching.set(false)
                    }

                    // 申请好友
                    if (!offLineBean.apply.isNullOrEmpty()) {
                        try {
                            // Applicant uids are deduplicated before they are counted, so repeated
                            // entries in one reply add 1, not more.
                            val beforeApply = offLineBean.apply.map { it.uid }.distinct()
                            var count = 0

                            if (applyUids.isNotEmpty()) {
                                // Only uids not already held are added and counted. For example, a
                                // reply of [a, b, c] against a held list of [b] adds a and c, so
                                // count is 2.
                                val diff = beforeApply.subtract(beforeApply.intersect(applyUids))
                                applyUids.addAll(diff)
                                count = diff.size
                            } else {
                                applyUids.addAll(beforeApply)
                                count = beforeApply.size
                            }

                            SpUtil.putString(context, "apply_friend_arrays" + App.userId, applyUids.joinToString(","))
                            // The new applicants are added to the stored count rather than
                            // replacing it.
                            SpUtil.putInt(context, "applyFriendCount" + App.userId,
                                count + SpUtil.getInt(context, "applyFriendCount" + App.userId, 0))

                            // While NewNotifyActivity is open the count is reset to zero.
                            // Otherwise an ApplyCountEvent is posted whenever the count is
                            // positive.
                            if (NewNotifyActivity.get() != null) {
                                SpUtil.putInt(context, "applyFriendCount" + App.userId, 0)
                            } else if (SpUtil.getInt(context, "applyFriendCount" + App.userId, 0) > 0) {
                                EventBus.getDefault().post(ApplyCountEvent())
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // 已读数据
                    if (!offLineBean.read.isNullOrEmpty()) {
                        for (msgReadBean in offLineBean.read) {
                            // Read receipts update the mark for the key "friend" + sender. This
                            // runs on the callback thread, at the same time as the worker thread.
                            DbDao.getInstance(context)?.updateKeyMark("friend" + msgReadBean.from, msgReadBean.mid)
                        }
                    }
                }
            }
        })
}

/**
 * Runs on the worker thread. Messages are normalised and saved, a recent voice call may ring,
 * recent chats and send states are rebuilt, deletions and revokes are applied, and events are
 * posted at each stage.
 */
private fun processOffline(offLineBean: OffLineData.OffLineBean, ret: Any, context: Context) {
    val allmids = arrayListOf<String>()
    val revokes = arrayListOf<String>()

    // Revoked mids are collected first, so that messages arriving already revoked are saved as
    // notices.
    if (offLineBean.revoke != null) {
        for (revoke in offLineBean.revoke) {
            revokes.add(revoke.mid)
        }
    }

    if (!offLineBean.msg.isNullOrEmpty()) {
        val midsString = offLineBean.msg.joinToString(",") { it.mid }
        LogUtil.write("offLine mid: $midsString", System.currentTimeMillis())
    }

    if (offLineBean.msg != null) {
        for (msg in offLineBean.msg) {
            val type = msg.type
            // A friend message from someone else is keyed by its sender, and all other messages by
            // their recipient. A friend message from "42" gets "friend42", and a group message to
            // "9" gets "group9".
            val friendId = if (msg.type == "friend" && msg.from != App.userId) msg.from else msg.to
            msg.key = type + friendId

            if (revokes.contains(msg.mid)) {
                msg.content_type = "notice"
                msg.content = "此消息已撤回"
                msg.sub_type = "notice"
            } else if (msg.content_type == "VOICE_CALL" && msg.type == "group") {
                msg.sub_type = "notice"
                msg.content = msg.from_name + "发起了语音通话"
            }

            ImageUrls.resolve(msg)
            msg.isVoicePlay = false
            msg.avatar = msg.from_avatar
            msg.nickname = DbDao.getInstance(context)?.getNickname(msg.from)
            // The local nickname is preferred, and the server name is the fallback.
            if (msg.nickname == null) msg.nickname = msg.from_name

            // Every sender, including the current user, is saved through saveFriend.
            DbDao.getInstance(context)?.saveFriend(msg.from, msg.from_avatar ?: "", msg.from_name, true)
        }
    }

    var currentVoiceCallId: String? = null
    // 最近一条语音通话排在最前
    val callList = offLineBean.msg?.filter { it.content_type == "VOICE_CALL" }?.sortedBy { it.timestamp }?.reversed()
    if (!callList.isNullOrEmpty()) {
        val callMsg = callList[0]
        // A call rings only if it started less than 30 seconds ago. With timestamp 1000 and a
        // current time of 1020, the "time" extra is 10.
        if (callMsg.timestamp + 30 > System.currentTimeMillis() / 1000) {
            val remarkJson = callMsg.remark
            // A missing or malformed remark throws out of this function, and the caller's finally
            // still clears the busy flag.
            val obj = JSONObject(remarkJson)
            val idList = obj.getString("user_list")
            // The user_list text has its brackets stripped and is split on commas, and the parts
            // are compared to the uid as raw strings. Friend calls skip this membership check.
            val idArray = idList.replace("[", "").replace("]", "").split(",")

            if (idArray.contains(App.userId) || callMsg.type == "friend") {
                // This mid keeps the ringing friend call out of the saves and recent keys below.
                currentVoiceCallId = callMsg.mid
                App.setChatEnabled(true)
                App.pushToken = "friend-${callMsg.from}"
                try {
                    context.startActivity(
                        Intent(AppContext.get(), VoiceCallActivity::class.java)
                            .putExtra("id", callMsg.to)
                            .putExtra("type", callMsg.type)
                            .putExtra("callStatus", 1)
                            .putExtra("idList", obj.getString("user_list"))
                            .putExtra("token", obj.getString("token"))
                            .putExtra("background", 1)
                            .putExtra("time", callMsg.timestamp + 30 - System.currentTimeMillis() / 1000)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                } catch (_: Throwable) {
                }
            }
        }
    }

    // 收集所有msg mid
    val data = ret as OffLineData
    // This reads the same message list again, through the reply object.
    val msgList = data.data.msg
    if (msgList != null) {
        for (msgBean in msgList) {
            allmids.add(msgBean.mid)
        }
    }

    if (!offLineBean.msg.isNullOrEmpty()) {
        val selfMsgs = offLineBean.msg.filter {
            // The user's own messages are marked as outgoing and read, except the ringing friend
            // call.
            it.from == App.userId && !(it.mid == currentVoiceCallId && it.type != "group")
        }
        for (selfMsg in selfMsgs) {
            selfMsg.orientation = 1
            selfMsg.isRead = true
            selfMsg.avatar = selfMsg.from_avatar
            selfMsg.nickname = selfMsg.from_name
        }
        // All messages are saved except the ringing friend call. A group call is still saved.
        DbDao.getInstance(context)?.saveMsgs(offLineBean.msg.filter {
            !(it.mid == currentVoiceCallId && it.type != "group")
        })
    }

    SpUtil.putString(context, "cache_offline_cache", "")

    val recentKeys = offLineBean.msg
        ?.filter { !(it.mid == currentVoiceCallId && it.type == "friend") }
        ?.map { it.key }?.distinct()

    if (!recentKeys.isNullOrEmpty()) {
        // recent_cached holds the conversation keys while recent chats are rebuilt, and it is
        // emptied again afterwards.
        SpUtil.putString(App.appContext, "recent_cached", recentKeys.joinToString(","))
    }

    val friendIds = offLineBean.msg?.filter { it.type == "friend" }?.map { it.from }?.distinct()
    if (friendIds != null) {
        for (friendId in friendIds) {
            // The mark of each friend conversation in this batch is reset to an empty string.
            DbDao.getInstance(context)?.updateKeyMark("friend" + friendId, "")
        }
    }

    if (!recentKeys.isNullOrEmpty()) {
        for (key in recentKeys) {
            // The recent entry takes the message returned by getMsg(key). RecentChatEvent is
            // posted even when no message is found.
            val lastMsg = DbDao.getInstance(context)?.getMsg(key)
            if (lastMsg != null) {
                DbDao.getInstance(context)?.saveRecent(
                    key,
                    lastMsg.timestamp, true, lastMsg
                )
            }
            EventBus.getDefault().post(RecentChatEvent(
                if (key.contains("friend")) "friend" else "group",
                key.replace("friend", "").replace("group", "")
            ))
        }
    }

    SpUtil.putString(App.appContext, "recent_cached", "")

    if (!allmids.isNullOrEmpty()) {
        if (allmids.size > 5000) {
            // Mids go out in batches of 5000. For 12001 mids, ceil gives 3 posts covering 0–5000,
            // 5000–10000 and 10000–12001.
            val splitSize = ceil(allmids.size / 5000.0).toInt()
            for (mi in 0 until splitSize) {
                var end = (mi + 1) * 5000
                if (end > allmids.size) {
                    end = allmids.size
                }
                EventBus.getDefault().post(MsgListEvent(Gson().toJson(allmids.subList(mi * 5000, end))))
            }
        } else {
            try {
                EventBus.getDefault().post(MsgListEvent(Gson().toJson(allmids)))
            } catch (e: Exception) {}
        }
    }

    // 删除被移除群的消息
    try {
        val allMsgs = offLineBean.msg
        if (App.userId != null && allMsgs != null) {
            // A group text message whose remark contains the current uid or "[0]" deletes all
            // local data for that group's key, once per group.
            val delGidMsgs = allMsgs.filter {
                it.type == "group" && it.content_type == "txt" &&
                        !TextUtils.isEmpty(it.remark) && (
                        it.remark.contains(App.userId!!) || it.remark.contains("[0]"))
            }
            val deduped = HashSet<String>()
            // HashSet.add returns false on a repeat, so only the first message for each group is
            // kept.
            val dlist = delGidMsgs.filter { deduped.add(it.to) }
            for (delMsg in dlist) {
                DbDao.getInstance(App.appContext)?.deleteByKey("group" + delMsg.to)
            }
        }
    } catch (e: Exception) {}

    // 发送状态更新
    try {
        val allMsgs = offLineBean.msg
        if (!allMsgs.isNullOrEmpty()) {
            val allMySent = allMsgs.filter { it.from == App.userId }
            for (socket in allMySent) {
                // Each own message is matched to its local copy through sendId. A copy already at
                // status 0 is left unchanged.
                val sendMsg = DbDao.getInstance(context)?.getMsgBySendId(socket.sendId) ?: continue
                if (sendMsg.msgStatus != 0) {
                    sendMsg.mid = socket.mid
                    sendMsg.msgStatus = 0
                    sendMsg.verifyStatus = 1
                    if (sendMsg.content_type == "video") {
                        sendMsg.remark = socket.remark
                    }
                    if (sendMsg.content_type != "txt") {
                        // For non-text messages, the server content replaces localAudioPath.
                        sendMsg.localAudioPath = socket.content
                    }
                    DbDao.getInstance(context)?.updateMsg(sendMsg)
                }
            }
        }
    } catch (e: Exception) {}

    // 删除群消息
    val delGroupMsg = offLineBean.group_del_msg
    if (delGroupMsg != null) {
        for (del in delGroupMsg) {
            DbDao.getInstance(context)?.deleteMsg(del.mid)
            // Each listed mid is deleted locally. The per-message event is posted only while
            // TeamChatActivity is open.
            if (TeamChatActivity.get() != null) {
                val obj = SocketEventBean()
                obj.gid = del.gid
                obj.mid = del.mid
                EventBus.getDefault().post(AddFriendEvent("group_del_msg", obj, true))
            }
        }
    }

    // 更新群最近消息
    val delGids = offLineBean.group_del_msg?.map { it.gid }?.distinct()
    if (delGids != null) {
        for (gid in delGids) {
            // Groups without a recent entry are skipped. The others show the first message from
            // getMsgs(key, 0), or are blanked when none remain.
            val recent = DbDao.getInstance(context)?.getRecentChat("group" + gid) ?: continue
            val ms = DbDao.getInstance(context)?.getMsgs("group" + gid, 0)
            if (ms.isNullOrEmpty()) {
                recent.bean.content = ""
                recent.bean.mid = ""
                DbDao.getInstance(context)?.updateRecentChat(recent)
            } else {
                recent.bean.mid = ms[0].mid
                recent.bean.content_type = ms[0].content_type
                recent.bean.sub_type = ms[0].sub_type
                recent.bean.content = ms[0].content
                DbDao.getInstance(context)?.updateRecentChat(recent)
            }
        }
    }

    val delMidList = offLineBean.group_del_msg?.map { it.mid }
    if (!delMidList.isNullOrEmpty()) {
        // The mids of deleted group messages and of revoked messages are each posted as a single
        // MsgListEvent, without batching.
        EventBus.getDefault().post(MsgListEvent(Gson().toJson(delMidList)))
    }

    if (!offLineBean.revoke.isNullOrEmpty()) {
        val ids = offLineBean.revoke.map { it.mid }
        EventBus.getDefault().post(MsgListEvent(Gson().toJson(ids)))
    }

    // 撤消通知
    val revokeList = offLineBean.revoke
    if (revokeList != null) {
        for (msgIdBean in revokeList) {
            // A revoke key uses id for groups and uid for everything else, so it matches the key
            // format used when messages are saved.
            msgIdBean.key = msgIdBean.type + (if (msgIdBean.type == "group") msgIdBean.id else msgIdBean.uid)
            val revokedMsg = DbDao.getInstance(context)?.getMsgByMid(msgIdBean.mid) ?: continue
            revokedMsg.content_type = "notice"
            revokedMsg.content = "此消息已撤回"
            revokedMsg.sub_type = "notice"
            DbDao.getInstance(context)?.updateMsg(revokedMsg)
        }
        val keys = revokeList.map { it.key }.distinct()
        for (key in keys) {
            // markRevoked receives every revoked mid in the reply for each distinct key, not only
            // the mids of that key.
            DbDao.getInstance(context)?.markRevoked(key, revokes)
        }
    }

    try {
        // These events are posted only after all database writes above have finished.
        EventBus.getDefault().post(MsgSyncEvent())
        EventBus.getDefault().post(ChatRefreshEvent(11, "group"))
    } catch (_: Exception) {}

    // 更新群昵称备注
    val groupMsgs = data.data.msg?.filter { it.type == "group" }
    if (groupMsgs != null) {
        val seen = HashSet<String>()
        // One remark update is made per sender and group pair, using from + to as the dedup key.
        val deduplicated = groupMsgs.filter { seen.add(it.from + it.to) }
        for (msgbean in deduplicated) {
            DbDao.getInstance(context)?.updateRemark(msgbean.from, msgbean.to, msgbean.from_name_remark)
        }
    }

    // The caller's finally clears the flag again, which has no further effect.
    offlineFetching.set(false)
}

private fun showPcLoginConfirm(item: OffLineData.PcLoginCacheData) {
    try {
        // date is in seconds and stays valid for 300 seconds. A date of 1000 shows the prompt
        // until the clock reaches 1300000 ms.
        if ((item.date + 300) * 1000L > System.currentTimeMillis()) {
            AppContext.get().startActivity(
                Intent(AppContext.get(), PCLoginConfirmAct::class.java)
                    .putExtra("code", item.code)
                    .putExtra("fastLogin", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    } catch (_: Exception) {}
}

// ====== applyUids 辅助 ======

fun addApplyUid(uid: String) {
    // Duplicates are not checked here, so the same uid can appear twice.
    applyUids.add(uid)
}

fun clearApplyUids() {
    try {
        applyUids.clear()
    } catch (_: Exception) {}
}

fun containsApplyUid(uid: String?): Boolean {
    // A null uid returns false, since the list holds only strings.
    return applyUids.contains(uid)
}

/**
 * This produces the same comma-joined format that fetchOfflineMsg stores under
 * "apply_friend_arrays".
 */
fun joinApplyUids(): String {
    return applyUids.joinToString(",")
}

fun restoreApplyUids(context: Context) {
    // The list is emptied first, and it is filled again only when the stored count for this user
    // is positive. Empty pieces from the split are dropped.
    applyUids.clear()
    try {
        if (SpUtil.getInt(context, "applyFriendCount" + App.userId, 0) > 0) {
            val arr = SpUtil.getString(context, "apply_friend_arrays" + App.userId, null)
            if (arr != null && !TextUtils.isEmpty(arr)) {
                val idsStr = arr.split(",").filter { !TextUtils.isEmpty(it) }
                applyUids.addAll(idsStr)
            }
        }
    } catch (_: Exception) {}
}
