package com.meltabex.station01.user

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.core.App
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.module.user.CropActivity
import com.meltabex.station01.module.user.EditNickName2Activity
import com.meltabex.station01.module.user.UserInfoActivity
import com.meltabex.station01.module.user.UserQrCodeActivity
import com.meltabex.station01.utils.CacheUtil
import com.meltabex.station01.widget.ViewMoreGroupView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standin.public
import java.io.File

/** The profile screen, its editors, the avatar crop and upload, the QR code, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule
    val standIn = StandInRule()
    private val app get() = standIn.app
    /**
     * Re-reads the users row for uid 10001 under the state lock on each access; !! fails the test
     * if the row is gone.
     */
    private val ann get() = synchronized(standIn.server.state) { standIn.server.state.find("users", "uid", "10001")!! }

    @Before
    fun signIn() {
        standIn.signIn("10001")
        App.userId = "10001"
        // A JSON round trip turns the server row into the bean type the app keeps in its cache.
        CacheUtil.put(app, "userCache", JSON.parseObject(public(ann).toJSONString(), ExtUserBean::class.java))
    }

    @After
    fun signOut() {
        App.userId = null
    }

    /**
     * Read afresh from CacheUtil on each access, so it sees writes made by the screens; !! fails
     * if nothing is cached.
     */
    private val cached get() = CacheUtil.getObject(app, "userCache", ExtUserBean::class.java)!!
    /**
     * Assumes the row's value text is its second child and is a TextView, as in ViewMoreGroupView
     * rows.
     */
    private fun Activity.value(row: Int) = (findViewById<ViewMoreGroupView>(row).getChildAt(1) as TextView).text.toString()

    /** The profile once get_user has answered (the phone comes from the server's copy). */
    private fun profile(): UserInfoActivity {
        // Blanking the cached phone means the await below passes only once the screen shows a
        // phone the server sent.
        CacheUtil.put(app, "userCache", cached.apply { phone = null })
        val info = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        standIn.await { info.value(R.id.view_phone) == "13800000001" }
        return info
    }

    /** Answers the screen [from] started for a result with what [screen] returned. */
    private fun Activity.answer(from: Activity, screen: Activity) {
        // Taking the entry removes it, so each call answers exactly one start made by from.
        val started = shadowOf(from).nextStartedActivityForResult
        // The child's resultCode and resultIntent are those it set before finishing, passed on as
        // if the system returned them.
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    @Test
    fun aNewNicknameReachesTheServerAndTheCache() {
        val info = profile()
        info.findViewById<View>(R.id.view_nickname).performClick()
        // Peeking leaves the start pending so that answer can take it later.
        val started = shadowOf(info).peekNextStartedActivityForResult()
        assertEquals("Ann", started.intent.getStringExtra("name"))
        val editor = Robolectric.buildActivity(EditNickName2Activity::class.java, started.intent).setup().get()
        editor.findViewById<EditText>(R.id.et_content).setText("Annie")
        editor.findViewById<View>(R.id.tv_save).performClick()
        info.answer(info, editor)
        // The cache is written after the server replies, so the test waits on the cache before
        // reading the server row.
        standIn.await { cached.nickname == "Annie" }
        assertEquals("Annie", ann.getString("nickname"))
        assertEquals("Annie", info.value(R.id.view_nickname))
    }

    @Test
    fun aCameraShotIsCroppedAndBecomesTheAvatar() {
        val info = profile()
        // Granting the permission up front lets the tap go straight to the capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        info.findViewById<View>(R.id.rl_avatar).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_camera).performClick()
        val camera = shadowOf(info).peekNextStartedActivityForResult()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // the camera writes its photo into the file the screen handed it
        val shot = File(app.cacheDir, camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
        // A 200x150 red JPEG written to the EXTRA_OUTPUT file stands for the photo, so the crop
        // screen has an image to load.
        shot.outputStream().use { Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The data is null because the capture result lives in the file, so the screen has to read
        // the Uri it handed out.
        shadowOf(info).receiveResult(shadowOf(info).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)

        // The start peeked here is the crop screen the profile opened after the capture result;
        // answer takes it later.
        val crop = Robolectric.buildActivity(CropActivity::class.java, shadowOf(info).peekNextStartedActivityForResult().intent).setup().get()
        // Saving before the image is in touchImage would leave nothing to crop.
        standIn.await { crop.findViewById<ImageView>(R.id.touchImage).drawable != null }
        crop.findViewById<View>(R.id.btnSave).performClick()
        standIn.await { crop.isFinishing }
        info.answer(info, crop)
        val end = System.currentTimeMillis() + 60_000
        // Polls the cache every 20 ms for up to 60 s while idling the main looper, so the upload's
        // callbacks can run.
        while (cached.avatar.isNullOrEmpty() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        val avatar = ann.getString("avatar")
        assertTrue(avatar, avatar.startsWith(standIn.server.base + "storage/") && "user_avatar/10001/" in avatar)
        assertEquals(avatar, cached.avatar)
    }

    @Test
    fun theQrCodeOfTheProfileRefreshes() {
        val info = profile()
        info.findViewById<View>(R.id.rl_qr_code).performClick()
        val qr = Robolectric.buildActivity(UserQrCodeActivity::class.java, shadowOf(info).nextStartedActivity).setup().get()
        // Renders each qrcodes row as "gid:code" under the state lock, so a refreshed code gives a
        // different string.
        val codes = { synchronized(standIn.server.state) { standIn.server.state.table("qrcodes").map { it.getString("gid") + ":" + it.getString("code") } } }
        standIn.await { qr.findViewById<ImageView>(R.id.ivQrCode).drawable != null }
        val first = codes().single()
        // The code row belongs to the signed-in user's id.
        assertTrue(first.startsWith("10001:"))
        qr.findViewById<View>(R.id.tvRefresh).performClick()
        // single() also requires the refresh to replace the row, not add a second one.
        standIn.await { codes().single() != first }
        assertNotEquals(first, codes().single())
    }
}
