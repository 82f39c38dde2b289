/*
 * Exercises DbDao directly, as the screens and the chat sync call it, on the database of user
 * "u1", set before each test and cleared after. Messages are built by msg, which takes the chat
 * type from the key's leading letters and stamps each message relative to now. Rows that DbDao
 * writes but never reads back are checked through a second greenDAO session on the same database
 * file. RxQuery results are collected by await, which delivers them on the main looper and idles
 * that looper until they arrive. The tests cover paging, revoking, read marks, timed clean, group
 * data, collections, emoji and history search.
 */
package com.meltabex.station01.db

import android.os.Looper
import app.db.DatabaseOpenHelper
import com.greendao.gen.DaoMaster
import com.greendao.gen.DaoSession
import com.meltabex.station01.core.App
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.event.AddFriendEvent
import com.meltabex.station01.utils.SpUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.greendao.rx.RxQuery
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rx.android.schedulers.AndroidSchedulers

/** The local database's jobs, through DbDao as the screens and the chat sync call it. */
@RunWith(RobolectricTestRunner::class)
class DbDaoTest {
    /**
     * Read through a getter so each use takes the application Robolectric set up for the current
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val now = (System.currentTimeMillis() / 1000).toInt()
    private lateinit var dao: DbDao

    @Before
    fun signIn() {
        App.userId = "u1"
        // Taken once per test, after the user id is set.
        dao = DbDao.getInstance(app)!!
    }

    @After
    fun signOut() {
        App.userId = null
    }

    private fun msg(key: String, mid: String, ago: Int, from: String = "7", type: String = "txt", content: String = "m$mid") =
        MsgBean().apply {
            this.key = key
            this.mid = mid
            // The chat type is the key's leading letters, so "friend7" gives "friend", "group9"
            // gives "group" and "x" gives "x".
            this.type = key.takeWhile { it.isLetter() }
            this.from = from
            from_name = "name$from"
            nickname = from_name
            content_type = type
            this.content = content
            timestamp = now - ago
        }

    /** A second session on the same file, for the rows DbDao writes but no screen reads back. */
    private fun session(): DaoSession = DaoMaster(DatabaseOpenHelper(app, "chat_u1.db").writableDb).newSession()

    private fun <T> RxQuery<T>.await(): List<T> {
        var rows: List<T>? = null
        list().observeOn(AndroidSchedulers.mainThread()).subscribe { rows = it }
        // Polls up to 200 times, sleeping 10 ms and idling the main looper each time, so about two
        // seconds. If no rows arrive, the !! below throws.
        repeat(200) { if (rows == null) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
        return rows!!
    }

    @Test
    fun chatMessagesAreSavedOnceByMidAndPagedNewestFirst() {
        // a1 is stamped now - 99 and a25 now - 75, so a25 is the newest. One extra message goes to
        // another chat.
        dao.saveMsgs((1..25).map { msg("friend7", "a$it", ago = 100 - it) } + msg("friend8", "b1", ago = 0))
        // The bean's own key is "x", but the row is stored under friend7 and replaces a25 by its
        // mid instead of adding a row.
        dao.saveMsg("friend7", msg("x", "a25", ago = 75, content = "edited"))

        val first = dao.queryMsgList("friend7", 0)
        // Page 0 holds the newest 20, a25 down to a6, and page 1 holds the remaining five.
        assertEquals((25 downTo 6).map { "a$it" }, first.map { it.mid })
        assertEquals("edited", first[0].content)
        assertEquals((5 downTo 1).map { "a$it" }, dao.getMsgs("friend7", 1).map { it.mid })
        assertEquals("a25", dao.getMsg("friend7")!!.mid)

        // the server's echo of a message sent from here: found by sendId, stored under its new mid
        val sent = msg("friend7", "local1", ago = 0).apply { sendId = "verify:1"; msgStatus = 1 }
        dao.saveMsg("friend7", sent)
        // Finding the row by sendId and updating it moves the row to the new mid, so the local mid
        // no longer finds it.
        dao.getMsgBySendId("verify:1")!!.apply { mid = "server1"; msgStatus = 0; dao.updateMsg(this) }
        assertEquals(0, dao.getMsgByMid("server1")!!.msgStatus)
        assertNull(dao.getMsgByMid("local1"))
        // 25 messages plus the sent one make 26: 20 on page 0 and 6 on page 1.
        assertEquals(26, dao.queryMsgList("friend7", 0).size + dao.queryMsgList("friend7", 1).size)

        dao.deleteMsg("server1")
        dao.deleteChatHistory("friend8")
        assertNull(dao.getMsgByMid("server1"))
        assertNull(dao.getMsg("friend8"))
    }

    @Test
    fun revokedMidsBecomeNoticesInTheirChatAndItsSummary() {
        dao.saveMsgs(listOf(msg("group9", "r1", 20), msg("group9", "r2", 10), msg("group9", "r3", 0), msg("group8", "o1", 0)))
        dao.saveRecent("group9", now, false, dao.getMsg("group9")!!)

        // o1 belongs to group8 and is listed here for group9.
        dao.markRevoked("group9", arrayListOf("r1", "r3", "o1"))

        val byMid = dao.queryMsgList("group9", 0).associateBy { it.mid }
        assertEquals(listOf("notice", "txt", "notice"), listOf("r1", "r2", "r3").map { byMid[it]!!.content_type })
        assertEquals("此消息已撤回", byMid["r3"]!!.content)
        // The other chat's message keeps its content.
        assertEquals("mo1", dao.getMsgByMid("o1")!!.content)
        // The chat summary, saved with r3 as its newest message, also shows the revoke notice.
        assertEquals("此消息已撤回", dao.getRecentChat("group9")!!.bean.content)
    }

    @Test
    fun readReceiptsMarkAChatUpToTheMid() {
        dao.saveMsgs(listOf(msg("friend7", "k1", 30), msg("friend7", "k2", 20), msg("friend7", "k3", 10)))
        dao.updateKeyMark("friend7", "k2")
        // Newest first: marking up to k2 marks k2 and the older k1 read, while the newer k3 stays
        // unread.
        assertEquals(listOf(false, true, true), dao.queryMsgList("friend7", 0).map { it.isRead })
        // a cleared mark leaves the newer message unread
        dao.updateKeyMark("friend7", "")
        assertEquals(listOf(false, true, true), dao.queryMsgList("friend7", 0).map { it.isRead })
    }

    class Events {
        val types = mutableListOf<String>()

        @Subscribe
        fun on(event: AddFriendEvent) {
            types += event.type
        }
    }

    @Test
    fun timedCleanDropsOldMessagesOfListedChatsAndMendsTheirSummaries() {
        // One day in seconds.
        val day = 24 * 3600
        dao.saveFriend("7", "a7", "Seven", true)
        dao.saveMsgs(
            (1..5).map { msg("friend7", "f$it", ago = day + it) } + msg("friend7", "f0", ago = 60) +
                msg("group9", "g1", ago = day + 5, from = "A", type = "img") + msg("group9", "g2", ago = 60, from = "B") +
                msg("friend8", "e1", ago = 2 * day) + msg("friend10", "n1", ago = 2 * day) +
                msg("group12", "h1", ago = day + 5, from = "A") + msg("group12", "h2", ago = 60, from = "A")
        )
        for (key in listOf("friend7", "friend8", "friend10")) {
            // The messages are replayed oldest first, each as unread, so friend7's summary counts
            // all six and ends at its newest message.
            dao.queryMsgList(key, 0).reversed().forEach { dao.saveRecent(key, it.timestamp, true, it) }
        }
        dao.saveRecent("group9", now - day - 5, true, dao.getMsgByMid("g1")!!)
        dao.saveRecent("group12", now - day - 5, true, dao.getMsgByMid("h1")!!)
        assertEquals(6, dao.getRecentChat("friend7")!!.bean.unread_count)
        assertEquals("Seven", dao.getRecentChat("friend7")!!.bean.name)

        val events = Events().also { EventBus.getDefault().register(it) }
        // The list is stored under the key built from the user id. friend10 is left out, so its
        // old message must survive.
        SpUtil.putString(app, "releaseautoCleanArrays" + App.userId, ",friend7,group9,friend8,group12")
        // Getting the instance again is the only step between storing the list and the asserts,
        // and the clean results show up once the main looper is idled.
        DbDao.getInstance(app)
        shadowOf(Looper.getMainLooper()).idle()
        EventBus.getDefault().unregister(events)

        // Only f0, sent 60 seconds ago, is younger than a day, and the unread count drops from 6
        // to 1.
        assertEquals(listOf("f0"), dao.queryMsgList("friend7", 0).map { it.mid })
        assertEquals(1, dao.getRecentChat("friend7")!!.bean.unread_count)
        dao.getRecentChat("group9")!!.bean.apply {
            // The group9 summary moves from g1, the old image from A, to g2, the text from B.
            assertEquals(listOf("txt", "mg2", "nameB"), listOf(content_type, content, fromUserName))
        }
        // same type, other text: the summary still moves on to the newest message left
        dao.getRecentChat("group12")!!.bean.apply { assertEquals(listOf("mh2", now - 60), listOf(content, timestamp)) }
        // friend8 had only old messages, so its summary is removed.
        assertNull(dao.getRecentChat("friend8"))
        assertEquals("n1", dao.getMsg("friend10")!!.mid)
        // One clearMsg event for each of the four listed chats.
        assertEquals(List(4) { "clearMsg" }, events.types)
    }

    @Test
    fun groupDetailsAndMemberRemarksAreUpdated() {
        dao.updateGroupDetails(GroupDetailsBean().apply { gid = "5"; groupname = "Five"; avatar = "g.png" })
        // Updating a loaded row keeps its name while setting the remark and notice mid.
        dao.queryGroupDetails("5")!!.apply { user_remark = "me in five"; nearbyNoticeMid = "n9"; dao.updateGroupDetails(this) }
        dao.getGroupDetails("5")!!.apply {
            assertEquals(listOf("Five", "me in five", "n9"), listOf(groupname, user_remark, nearbyNoticeMid))
        }

        dao.updateGroupRemark("u1", "5", "first")
        // The second remark for the same member and group replaces the first instead of adding a
        // row.
        dao.updateGroupRemark("u1", "5", "second")
        dao.updateRemark("7", "5", "seven's")
        val rows = session().groupUserTableDao.loadAll().associate { it.uid to it.remark }
        assertEquals(mapOf("u1" to "second", "7" to "seven's"), rows)
    }

    @Test
    fun collectionsAreFilteredByTypeAndKeywordNewestFirst() {
        val kinds = listOf("txt" to "hello there", "img" to "p.png", "video" to "v.mp4", "voice" to "a.amr", "txt" to "say hello")
        session().collectionMsgBeanDao.insertInTx(kinds.mapIndexed { i, (type, text) ->
            CollectionMsgBean().apply {
                // Stamped now - 100 + i, so c4 is the newest and c0 the oldest.
                mid = "c$i"; content_type = type; content = text; timestamp = now - 100 + i
                bean = msg("friend7", "c$i", 100 - i, type = type, content = text)
            }
        })

        // Empty type filters and a null keyword return all five, newest first.
        assertEquals(listOf("c4", "c3", "c2", "c1", "c0"), dao.getMessages("", "", 0, null).map { it.bean.mid })
        // The two type arguments together select both images and videos.
        assertEquals(listOf("c2", "c1"), dao.queryCollections("img", "video", 0).map { it.bean.mid })
        assertEquals(listOf("c4"), dao.getMessages("txt", "", 0, "say").map { it.bean.mid })
        // Page 1 is empty because all five fit on page 0.
        assertTrue(dao.getMessages("", "", 1, null).isEmpty())
        assertEquals(listOf("say hello", "hello there"), dao.searchCollections("hello").map { it.bean.content })
    }

    @Test
    fun customEmojiAreReplacedAddedDeletedAndFoundByDevice() {
        fun emoji(id: String) = EmojiCachedBean().apply { this.id = id; image_url = "$id.png"; device_id = "u1:md5$id" }
        dao.insert(emoji("old"))
        dao.saveAll(listOf(emoji("1"), emoji("2")))
        dao.insertEmoji(emoji("3"))
        // saveAll replaced the earlier "old" entry, and insertEmoji added one.
        assertEquals(listOf("1", "2", "3"), dao.queryAll().map { it.id })

        dao.deleteEmojiFromName(listOf("1", "3"))
        assertEquals(listOf("2"), dao.queryAll().map { it.id })
        // containsEmoji looks emoji up by device_id, not by id.
        assertTrue(dao.containsEmoji("u1:md52"))
        assertFalse(dao.containsEmoji("u1:md51"))
    }

    @Test
    fun chatHistoryIsSearchedByKeywordFilesAndMember() {
        dao.saveMsgs(
            listOf(
                msg("group9", "s1", 50, content = "lunch at noon"), msg("group9", "s2", 40, type = "img", content = "lunch.png"),
                msg("group9", "s3", 30, type = "file", content = "menu.pdf"), msg("group8", "s4", 20, content = "lunch too"),
            ) + (1..25).map { msg("group9", "b$it", 10, from = "B", content = "b says $it") }
        )

        // Only the text message in group9 matches. The image named lunch.png and group8's message
        // are left out.
        assertEquals(listOf("s1"), dao.searchMsg("group9", "lunch").map { it.mid })
        // searchFiles returns only the file-type message of the chat.
        assertEquals(listOf("s3"), dao.searchFiles("group9").await().map { it.mid })

        val first = dao.searchMsgByMember("group9", "B", 0, null).await()
        // All 25 messages share one timestamp, and the first page lists them in reverse order of
        // insertion, 20 at a time.
        assertEquals((25 downTo 6).map { "b$it" }, first.map { it.mid })
        // The next page is fetched after the id of the last row on the first page.
        val next = dao.searchMsgByMember("group9", "B", 1, first.last().id).await()
        assertEquals((5 downTo 1).map { "b$it" }, next.map { it.mid })
    }
}
