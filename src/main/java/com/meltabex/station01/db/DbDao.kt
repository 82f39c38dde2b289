package com.meltabex.station01.db

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.db.DatabaseOpenHelper
import com.greendao.gen.CollectionMsgBeanDao
import com.greendao.gen.DaoMaster
import com.greendao.gen.EmojiCachedBeanDao
import com.greendao.gen.GroupUserTableDao
import com.greendao.gen.MsgBeanDao
import com.greendao.gen.RecentChatListTableDao
import com.meltabex.station01.core.App
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.entity.msg.RecentChatBean
import com.meltabex.station01.utils.SpUtil
import org.greenrobot.greendao.identityscope.IdentityScopeType
import org.greenrobot.greendao.rx.RxQuery
import com.greendao.gen.MsgBeanDao.Properties as Msg

/**
 * The signed-in user's local database (one file per user) over the greenDAO DAOs: messages, the
 * recent-chat list, users, groups, chat settings, collections and custom emoji. A chat is named by
 * its key, "friend" or "group" followed by the other user's or the group's id. Lists are pages of
 * [PAGE] rows, newest first. Chats listed in the preference releaseautoCleanArrays<uid> are cleaned
 * on a timer ([RunItem]).
 */
class DbDao private constructor(private val context: Context, private val uid: String) {
    private val helper = DatabaseOpenHelper(context, "chat_$uid.db")
    private val db = helper.writableDb
    private val session = DaoMaster(db).newSession(IdentityScopeType.None)
    private val msgDao = session.msgBeanDao
    val recentChatDao: RecentChatListTableDao = session.recentChatListTableDao
    private val userDao = session.userTableDao
    private val groupDao = session.groupDetailsBeanDao
    private val groupUserDao = session.groupUserTableDao
    private val collectionDao = session.collectionMsgBeanDao
    private val emojiDao = session.emojiCachedBeanDao

    private val handler = Handler(Looper.getMainLooper())
    private val runs: MutableMap<String, RunItem> by lazy(SetRunsMapProvider)

    /**
     * The timed clean-up of one chat: deletes its messages older than [CLEAN_AFTER_S], mends its
     * recent-chat row (clearChatByDuration), and runs again after [CLEAN_PERIOD_MS].
     */
    inner class RunItem(val key: String) : Runnable {
        override fun run() {
            db.execSQL(
                "DELETE FROM \"${MsgBeanDao.TABLENAME}\" WHERE \"KEY\" = ? AND \"TIMESTAMP\" < ?",
                arrayOf<Any>(key, System.currentTimeMillis() / 1000 - CLEAN_AFTER_S)
            )
            clearChatByDuration(listOfNotNull(getRecentChat(key)).toMutableList(), this@DbDao)
            handler.postDelayed(this, CLEAN_PERIOD_MS)
        }
    }

    /** Starts a run for each chat the preference lists and stops the runs of chats it no longer lists. */
    private fun syncCleanRuns() {
        val keys = SpUtil.getString(context, "releaseautoCleanArrays$uid", "").orEmpty().split(",").filter { it.isNotEmpty() }
        runs.keys.filter { it !in keys }.forEach { handler.removeCallbacks(runs.remove(it)!!) }
        keys.filter { it !in runs }.forEach { key -> RunItem(key).also { runs[key] = it; handler.post(it) } }
    }

    private fun close() {
        runs.values.forEach { handler.removeCallbacks(it) }
        helper.close()
    }

    // ---- messages ----

    private fun chat(key: String) = msgDao.queryBuilder().where(Msg.Key.eq(key)).orderDesc(Msg.Timestamp, Msg.Id)

    fun queryMsgList(listId: String, page: Int): List<MsgBean> = chat(listId).offset(page * PAGE).limit(PAGE).list()

    fun getMsgs(key: String, page: Int) = queryMsgList(key, page)

    /** The chat's newest message. */
    fun getMsg(key: String): MsgBean? = chat(key).limit(1).unique()

    fun getMsgBySendId(sendId: String?): MsgBean? =
        sendId?.let { msgDao.queryBuilder().where(Msg.SendId.eq(it)).limit(1).unique() }

    fun getMsgByMid(mid: String?): MsgBean? = mid?.let { msgDao.queryBuilder().where(Msg.Mid.eq(it)).limit(1).unique() }

    /** Stores the message; one with the mid of a stored message replaces it. */
    private fun store(msg: MsgBean, byMid: Boolean) {
        if (byMid || msg.id == null) msg.id = getMsgByMid(msg.mid)?.id
        msgDao.insertOrReplace(msg)
    }

    fun saveMsg(key: String, msg: MsgBean) {
        msg.key = key
        store(msg, true)
    }

    fun saveMsgs(list: List<MsgBean>) = session.runInTx { list.forEach { store(it, true) } }

    fun updateMsg(msg: MsgBean) = store(msg, false)

    fun deleteMsg(mid: String?) {
        db.execSQL("DELETE FROM \"${MsgBeanDao.TABLENAME}\" WHERE \"MID\" = ?", arrayOf<Any?>(mid))
    }

    fun deleteByKey(key: String) {
        db.execSQL("DELETE FROM \"${MsgBeanDao.TABLENAME}\" WHERE \"KEY\" = ?", arrayOf<Any>(key))
    }

    fun deleteChatHistory(key: String) = deleteByKey(key)

    /** Marks the chat's messages read up to the message [mid] (by time); a cleared mark (empty [mid]) marks none. */
    fun updateKeyMark(key: String, mid: String?) {
        if (mid.isNullOrEmpty()) return
        val time = getMsgByMid(mid)?.timestamp ?: return
        db.execSQL("UPDATE \"${MsgBeanDao.TABLENAME}\" SET \"IS_READ\" = 1 WHERE \"KEY\" = ? AND \"TIMESTAMP\" <= ?", arrayOf<Any>(key, time))
    }

    /**
     * Turns the chat's messages with the given mids into revoke notices, and the chat's recent-chat
     * summary too if its last message is one of them.
     */
    fun markRevoked(key: String?, mids: List<String>) {
        if (key == null) return
        session.runInTx {
            mids.chunked(500).forEach { part ->
                db.execSQL(
                    "UPDATE \"${MsgBeanDao.TABLENAME}\" SET \"CONTENT_TYPE\" = 'notice', \"SUB_TYPE\" = 'notice', " +
                        "\"CONTENT\" = ? WHERE \"KEY\" = ? AND \"MID\" IN (${part.joinToString(",") { "?" }})",
                    (listOf(REVOKED, key) + part).toTypedArray()
                )
            }
            val row = getRecentChat(key) ?: return@runInTx
            row.bean?.takeIf { it.mid in mids }?.apply {
                content_type = "notice"
                sub_type = "notice"
                content = REVOKED
                recentChatDao.update(row)
            }
        }
    }

    fun searchMsg(chatId: String, keyword: String): List<MsgBean> =
        chat(chatId).where(Msg.Content_type.eq("txt"), Msg.Content.like("%$keyword%")).list()

    /** The chat's file messages. */
    fun searchFiles(key: String): RxQuery<MsgBean> = chat(key).where(Msg.Content_type.eq("file")).rx()

    /** A page of the chat's messages from [uid]: those before the message [lastMsgId], else page [page]. */
    fun searchMsgByMember(key: String, uid: String, page: Int, lastMsgId: Long?): RxQuery<MsgBean> {
        val query = msgDao.queryBuilder().where(Msg.Key.eq(key), Msg.From.eq(uid)).orderDesc(Msg.Id)
        if (lastMsgId != null) query.where(Msg.Id.lt(lastMsgId)) else query.offset(page * PAGE)
        return query.limit(PAGE).rx()
    }

    /** The chat's picture messages, newest first. */
    fun searchImages(key: String): List<MsgBean> = chat(key).where(Msg.Content_type.eq("img")).list()

    /** One message of each user who wrote in the chat (their newest), for choosing a member. */
    fun getChatMembers(key: String): List<MsgBean> = chat(key).list().distinctBy { it.from }

    // ---- recent chats ----

    fun getRecentChat(key: String): RecentChatListTable? = recentChatDao.load(key)

    fun updateRecentChat(row: RecentChatListTable) = recentChatDao.insertOrReplace(row)

    /**
     * Makes [msg] the last message of the chat [key] in the recent-chat list (adding the chat if
     * missing), with the chat's name, avatar and settings; with [addUnread], a message from
     * someone else not yet read adds one to the unread count.
     */
    fun saveRecent(key: String, timestamp: Int, addUnread: Boolean, msg: MsgBean) {
        val row = getRecentChat(key) ?: RecentChatListTable(key, null)
        val bean = row.bean ?: RecentChatBean().also { row.bean = it }
        bean.id = key.removePrefix(msg.type.orEmpty())
        bean.type = msg.type
        bean.mid = msg.mid
        bean.content = msg.content
        bean.content_type = msg.content_type
        bean.sub_type = msg.sub_type
        bean.timestamp = timestamp
        bean.readAudio = msg.content_type == "voice" && !msg.isVoicePlay
        val own = msg.orientation == 1
        if (msg.type == "group") {
            getGroupDetails(bean.id).let { bean.name = it?.groupname ?: msg.to_name; bean.avatar = it?.avatar ?: msg.to_avatar }
            bean.fromUserName = msg.from_name_remark.takeUnless { it.isNullOrEmpty() } ?: msg.nickname ?: msg.from_name
        } else {
            bean.name = getNickname(bean.id) ?: if (own) msg.to_name else msg.from_name
            bean.avatar = getUser(bean.id)?.avatar ?: if (own) msg.to_avatar else msg.from_avatar
        }
        getChatRelation(key)?.let { bean.is_disturb = it.isDisturb; bean.is_top = it.isTop }
        if (addUnread && !own && !msg.isRead) bean.unread_count++
        recentChatDao.insertOrReplace(row)
    }

    // ---- users, groups, chat settings ----

    fun getUser(uid: String?): UserTable? = uid?.let { userDao.load(it) }

    fun queryUser(uid: String?) = getUser(uid)

    private fun editUser(uid: String?, edit: UserTable.() -> Unit) {
        uid ?: return
        userDao.insertOrReplace((getUser(uid) ?: UserTable().apply { this.uid = uid }).apply(edit))
    }

    /** Sets the avatar and the name this user gave them. */
    fun updateUser(uid: String?, userPicture: String?, remark: String?) = editUser(uid) {
        avatar = userPicture
        this.remark = remark
    }

    /** Sets the avatar and the user's own nickname. */
    fun updateUserInfo(uid: String?, avatar: String?, nickname: String?) = editUser(uid) {
        this.avatar = avatar
        name = nickname
    }

    /** The name to show for a stored user: the remark, else their nickname. */
    fun getNickname(uid: String?): String? = getUser(uid)?.run { remark.takeUnless { it.isNullOrEmpty() } ?: name }

    /** Stores the user's avatar and nickname; a user already stored is changed only with [overwrite]. */
    fun saveFriend(uid: String?, avatar: String?, name: String?, overwrite: Boolean) {
        if (!overwrite && getUser(uid) != null) return
        updateUserInfo(uid, avatar, name)
    }

    fun getGroupDetails(gid: String?): GroupDetailsBean? = gid?.let { groupDao.load(it) }

    fun queryGroupDetails(gid: String?) = getGroupDetails(gid)

    fun getGroup(gid: String?) = getGroupDetails(gid)

    fun updateGroupDetails(details: GroupDetailsBean) = groupDao.insertOrReplace(details)

    /** Sets the name the member [userId] goes by in the group [gid]. */
    fun updateGroupRemark(userId: String?, gid: String?, remark: String?) {
        if (userId == null || gid == null) return
        val row = groupUserDao.queryBuilder()
            .where(GroupUserTableDao.Properties.Gid.eq(gid), GroupUserTableDao.Properties.Uid.eq(userId)).limit(1).unique()
            ?: GroupUserTable().apply { this.gid = gid; uid = userId }
        row.remark = remark
        groupUserDao.insertOrReplace(row)
    }

    fun updateRemark(from: String?, to: String?, remark: String?) = updateGroupRemark(from, to, remark)

    fun getChatRelation(key: String): ChatRelationTable? = session.chatRelationTableDao.load(key)

    /** Changes the chat's settings (a row is made when missing) and their copy in its recent-chat row. */
    fun updateChatRelation(key: String, edit: ChatRelationTable.() -> Unit) {
        val relation = (getChatRelation(key) ?: ChatRelationTable().apply { this.key = key }).apply(edit)
        session.chatRelationTableDao.insertOrReplace(relation)
        getRecentChat(key)?.let { it.bean?.is_disturb = relation.isDisturb; it.bean?.is_top = relation.isTop; updateRecentChat(it) }
    }

    // ---- collections ----

    /**
     * A page of collected messages: of [contentType] (and [subType]; all types when empty),
     * whose text holds [keyword] when it is not empty.
     */
    fun getMessages(contentType: String?, subType: String?, page: Int, keyword: String?): List<CollectionMsgBean> {
        val query = collectionDao.queryBuilder()
        val type = CollectionMsgBeanDao.Properties.Content_type
        if (!contentType.isNullOrEmpty()) query.where(if (subType.isNullOrEmpty()) type.eq(contentType) else type.`in`(contentType, subType))
        if (!keyword.isNullOrEmpty()) query.where(CollectionMsgBeanDao.Properties.Content.like("%$keyword%"))
        return query.orderDesc(CollectionMsgBeanDao.Properties.Timestamp, CollectionMsgBeanDao.Properties.Id)
            .offset(page * PAGE).limit(PAGE).list()
    }

    fun queryCollections(contentType: String?, subType: String?, page: Int) = getMessages(contentType, subType, page, null)

    /** Collects the message (once per mid). */
    fun saveCollection(msg: MsgBean) {
        val row = collectionDao.queryBuilder().where(CollectionMsgBeanDao.Properties.Mid.eq(msg.mid)).limit(1).unique() ?: CollectionMsgBean()
        row.mid = msg.mid
        row.content_type = msg.content_type
        row.content = msg.content
        row.timestamp = (System.currentTimeMillis() / 1000).toInt()
        row.bean = msg
        collectionDao.insertOrReplace(row)
    }

    /** Removes the message from the collection. */
    fun deleteCollection(mid: String?) {
        collectionDao.queryBuilder().where(CollectionMsgBeanDao.Properties.Mid.eq(mid)).buildDelete().executeDeleteWithoutDetachingEntities()
    }

    /** Every collected message whose text holds [keyword], newest first. */
    fun searchCollections(keyword: String): List<CollectionMsgBean> = collectionDao.queryBuilder()
        .where(CollectionMsgBeanDao.Properties.Content.like("%$keyword%"))
        .orderDesc(CollectionMsgBeanDao.Properties.Timestamp, CollectionMsgBeanDao.Properties.Id).list()

    // ---- custom emoji ----

    fun queryAll(): List<EmojiCachedBean> = emojiDao.loadAll()

    /** Replaces the stored emoji with [list]. */
    fun saveAll(list: List<EmojiCachedBean>) = session.runInTx {
        emojiDao.deleteAll()
        emojiDao.insertOrReplaceInTx(list)
    }

    fun insert(emoji: EmojiCachedBean) = emojiDao.insertOrReplace(emoji)

    fun insertEmoji(emoji: EmojiCachedBean) = insert(emoji)

    /** Deletes the emoji with these ids. */
    fun deleteEmojiFromName(ids: List<String?>) = emojiDao.deleteByKeyInTx(ids.filterNotNull())

    fun containsEmoji(deviceId: String): Boolean =
        emojiDao.queryBuilder().where(EmojiCachedBeanDao.Properties.Device_id.eq(deviceId)).count() > 0

    companion object {
        private const val PAGE = 20
        private const val REVOKED = "此消息已撤回"
        /** Messages of a chat under timed clean-up are kept for a day. */
        private const val CLEAN_AFTER_S = 24 * 3600L
        private const val CLEAN_PERIOD_MS = 3600_000L
        private var instance: DbDao? = null

        /** The signed-in user's database; null while nobody is signed in. */
        @JvmStatic
        @Synchronized
        fun getInstance(ctx: Context): DbDao? {
            val uid = App.userId?.takeIf { it.isNotEmpty() } ?: return null
            val app = ctx.applicationContext
            val dao = instance?.takeIf { it.uid == uid && it.context === app }
                ?: DbDao(app, uid).also { instance?.close(); instance = it }
            dao.syncCleanRuns()
            return dao
        }
    }
}
