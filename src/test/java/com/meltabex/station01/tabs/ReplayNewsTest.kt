/*
 * Opens ReplayActivity and NewsDetailsActivity through Robolectric with the same inputs the app
 * passes, and checks playback, the replay list, casting, player fallback, the news content and
 * liking against standIn's server. replay seeds the global shareElements list before building the
 * activity, and card scrolls and binds one list position. reset undoes the global state that tests
 * change: the player manager that the fallback test switches, the shareElements contents and the
 * stored token. media builds every file URL from the server's base, so all playback and casting
 * requests go to that server.
 */
package com.meltabex.station01.tabs

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.cast.device.ScreenDevice
import com.meltabex.station01.entity.LiveDetailsBean
import com.meltabex.station01.extension.shareElements
import com.meltabex.station01.module.login.LoginActivity
import com.meltabex.station01.module.news.NewsDetailsActivity
import com.meltabex.station01.module.replay.ReplayActivity
import com.meltabex.station01.utils.SpUtil
import com.meltabex.station01.widget.StablePlayer
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.shuyu.gsyvideoplayer.player.SystemPlayerManager
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer.CURRENT_STATE_PLAYING
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import tv.danmaku.ijk.media.exo2.Exo2PlayerManager

/** The replay and news screens as the app opens them, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReplayNewsTest {
    @get:Rule
    val standIn = StandInRule()

    @After
    fun reset() {
        // PlayerFactory holds a process-wide manager. The fallback test leaves SystemPlayerManager
        // set, so Exo2PlayerManager is restored for the next test.
        PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)
        shareElements.clear()
        SpUtil.putString(standIn.app, "token", "")
    }

    /**
     * Appends "media/<name>" to the server base. For example, "replay-2.mp4" becomes base +
     * "media/replay-2.mp4".
     */
    private fun media(name: String) = standIn.server.base + "media/$name"

    /**
     * A depth-first search through the view tree that returns the first TextView whose text
     * matches exactly, in child order, or null when none does.
     */
    private fun View.find(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /** Opened the way the recommend page opens it: the replays in shareElements, then url and id. */
    private fun replay(url: String): ReplayActivity {
        // Seeds three beans of video_type 1 (ids 1 to 3) and one bean of video_type 0 (id 9). The
        // first test expects only the three of type 1 to be listed.
        shareElements.addAll((1..3).map { i ->
            LiveDetailsBean().apply { id = i; video_type = 1; title = "回放 $i"; username = "主播$i"; video_url = media("replay-$i.mp4") }
        } + LiveDetailsBean().apply { id = 9; video_type = 0; title = "直播" })
        val intent = Intent(standIn.app, ReplayActivity::class.java).putExtra("url", url).putExtra("id", 1)
        return Robolectric.buildActivity(ReplayActivity::class.java, intent).setup().get()
    }

    private fun ReplayActivity.card(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.rv_recommend)
        // Scrolls, then idles so the holder for that position is bound. Without the idle,
        // findViewHolderForAdapterPosition can return null and the !! throws.
        list.scrollToPosition(position)
        ShadowLooper.idleMainLooper()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun replayPlaysTheUrlShowsTheReplaysAndCastsTheOneTapped() {
        val screen = replay(media("replay-1.mp4"))
        val player = screen.findViewById<StablePlayer>(R.id.video_player)
        standIn.await { player.currentState == CURRENT_STATE_PLAYING }
        // Four beans are seeded, but the list must hold 3, excluding the video_type 0 entry.
        assertEquals("video_type 1 only", 3, screen.findViewById<RecyclerView>(R.id.rv_recommend).adapter!!.itemCount)
        // The intent's id of 1 is expected to mark the first card as selected.
        assertEquals(View.VISIBLE, screen.card(0).findViewById<View>(R.id.view_second_selected).visibility)

        screen.card(1).performClick()
        // The tap switches the player's url to the second replay at once, before playback resumes.
        assertEquals(media("replay-2.mp4"), player.url)
        standIn.await { player.currentState == CURRENT_STATE_PLAYING }
        assertEquals(View.GONE, screen.card(0).findViewById<View>(R.id.view_second_selected).visibility)
        assertEquals(View.VISIBLE, screen.card(1).findViewById<View>(R.id.view_second_selected).visibility)

        // casting is offered by the full-screen player
        player.fullscreenButton.performClick()
        // The full-screen player is a separate StablePlayer instance, and the cast control is
        // looked up inside it by its label.
        val full = player.fullWindowPlayer as StablePlayer
        full.find("投屏")!!.performClick()
        // ScreenDevice.last records the URL most recently sent to the cast target.
        standIn.await { ScreenDevice.last?.url == media("replay-2.mp4") }
        ShadowLooper.idleMainLooper()
        // Back must only leave full screen. The activity keeps running and the full-window player
        // is cleared.
        screen.onBackPressed()
        assertTrue(player.fullWindowPlayer == null)
        assertFalse(screen.isFinishing)
        // While casting, a tap on another card sends replay-3 to the device instead of playing it
        // on the phone.
        screen.card(2).performClick()
        assertEquals("the TV switches", media("replay-3.mp4"), ScreenDevice.last!!.url)
        assertTrue("the phone does not play it", player.currentState != CURRENT_STATE_PLAYING)

        screen.finish()
        // Finishing the activity must empty the global shareElements list.
        assertTrue(shareElements.isEmpty())
    }

    @Test
    fun aReplayThatFailsRetriesOnTheSystemPlayer() {
        // A URL the server does not serve makes playback fail. The test then expects the global
        // manager to switch to SystemPlayerManager and the loading indicator to stay visible.
        val screen = replay(media("gone.mp4"))
        standIn.await { PlayerFactory.getPlayManager() is SystemPlayerManager }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.pb_recommend_loading).visibility)
    }

    /**
     * Builds NewsDetailsActivity with the news id as a string extra, the same way the related-item
     * tap passes "502".
     */
    private fun news(id: String) = Robolectric.buildActivity(NewsDetailsActivity::class.java,
        Intent(standIn.app, NewsDetailsActivity::class.java).putExtra("id", id)).setup().get()

    @Test
    fun newsShowsTheItemItsCountsAndTheRelatedItems() {
        val screen = news("501")
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // The title and the three list items arrive from separate replies, so both are awaited
        // together.
        standIn.await { screen.findViewById<TextView>(R.id.tv_title).text.isNotEmpty() && list.adapter!!.itemCount == 3 }
        assertEquals("城市联赛第12轮：东港队主场险胜", screen.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("Ann", screen.findViewById<TextView>(R.id.tv_nickname).text.toString())
        assertEquals("1", screen.findViewById<TextView>(R.id.tv_like_count).text.toString())
        // The comment count must be shown abbreviated as "1.3k".
        assertEquals("1.3k", screen.findViewById<TextView>(R.id.tv_comment_count).text.toString())
        val html = shadowOf(screen.findViewById<WebView>(R.id.lwv_webview)).lastLoadDataWithBaseURL.data
        // The HTML passed to the WebView must contain width="100%" and must not contain "640px".
        // The HTML is used as the failure message so that a mismatch shows the markup.
        assertTrue(html, html.contains("width=\"100%\"") && !html.contains("640px"))

        // Position 1 holds the first related item checked here, so it is scrolled to and bound
        // before it is read.
        list.scrollToPosition(1)
        ShadowLooper.idleMainLooper()
        val related = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("北湖队新帅首秀前瞻", related.findViewById<TextView>(R.id.tv_item_title).text.toString())
        related.performClick()
        assertEquals("502", shadowOf(screen).nextStartedActivity.getStringExtra("id"))
    }

    @Test
    fun likingNeedsLoginThenTogglesOnTheStandIn() {
        val screen = news("501")
        val count = screen.findViewById<TextView>(R.id.tv_like_count)
        standIn.await { count.text.isNotEmpty() }
        // Without a token, the like control starts LoginActivity instead of sending a like.
        screen.findViewById<View>(R.id.ll_like).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        standIn.signIn("10001")
        screen.findViewById<View>(R.id.ll_like).performClick()
        // After sign-in, the same control raises the count from 1 to 2, selects ll_like, updates
        // the header count and adds a news_likes row for uid 10001.
        standIn.await { count.text.toString() == "2" }
        assertTrue(screen.findViewById<View>(R.id.ll_like).isSelected)
        assertEquals("2", screen.findViewById<TextView>(R.id.tv_head_like_count).text.toString())
        assertTrue(standIn.server.state.table("news_likes").any { it["uid"] == "10001" })

        // cl_like toggles the like back. The count returns to 1 and ll_like is deselected.
        screen.findViewById<View>(R.id.cl_like).performClick()
        standIn.await { count.text.toString() == "1" }
        assertFalse(screen.findViewById<View>(R.id.ll_like).isSelected)
    }
}
