/*
 * Tests OkClientHelper's request, post and get calls against the server that StandInRule provides.
 * A single ResultCallback records which branch fired, its payload, and whether it ran on the main
 * looper. Each test signs in if needed and makes one call. It then blocks in standIn.await until
 * success or failure is set. Finally it checks the parsed reply, the server's stored state or the
 * error text.
 */
package com.meltabex.station01.net

import android.os.Looper
import app.upload.ResultCallback
import com.meltabex.station01.StandInRule
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.user.UserInfoData
import com.meltabex.station01.upload.ResponseUtil
import okhttp3.FormBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's backend calls through OkClientHelper, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class OkClientHelperTest {
    @get:Rule
    val standIn = StandInRule()

    /**
     * Both start null in every test because JUnit builds a new instance per test method; each
     * await condition ends once either one becomes non-null.
     */
    private var success: Any? = null
    private var failure: Any? = null
    private var onMain = false
    private val callback = object : ResultCallback {
        // Both branches set onMain the same way, so assertTrue(onMain) holds only if the callback
        // that fired ran on the main looper.
        override fun onSuccess(result: Any?) { success = result; onMain = Looper.myLooper() == Looper.getMainLooper() }
        override fun onFailure(error: Any?) { failure = error; onMain = Looper.myLooper() == Looper.getMainLooper() }
    }

    @Test
    fun aGetReplyReachesOnSuccessParsedForTheSignedInUser() {
        standIn.signIn("10001")
        OkClientHelper.request(standIn.app, "get_user", UserInfoData::class.java, callback)
        standIn.await { success != null || failure != null }
        val reply = success as UserInfoData
        assertEquals(200, reply.code)
        assertEquals("Ann", reply.data.nickname)
        assertTrue(onMain)
    }

    @Test
    fun aPostReachesTheServerAndItsReplyOnSuccess() {
        standIn.signIn("10002")
        OkClientHelper.post(standIn.app, "update_user", FormBody.Builder().add("nickname", "Benny").build(), BaseResData::class.java, callback)
        standIn.await { success != null || failure != null }
        assertEquals(200, (success as BaseResData).code)
        assertEquals("Benny", standIn.server.state.find("users", "uid", "10002")!!.getString("nickname"))
    }

    @Test
    fun aServerErrorReachesOnFailureWithTheServersMessage() {
        OkClientHelper.get(standIn.app, "no_such_thing", BaseResData::class.java, callback)
        standIn.await { success != null || failure != null }
        // No user is signed in here; the failure payload goes through ResponseUtil.getMessage,
        // which must return the server's message for the unknown GET path.
        assertEquals("no such endpoint: GET /no_such_thing", ResponseUtil.getMessage(failure))
        assertTrue(onMain)
    }
}
