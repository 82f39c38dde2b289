/*
 * Drives the sign-up, password-reset and login screens under Robolectric against the server held
 * by StandInRule, typing into fields and clicking views by id. The helpers read back what that
 * server recorded: captcha waits for the image and types the newest captcha row, sms clicks send,
 * waits for the success toast and returns the code stored for the phone, and next waits for and
 * consumes the next started activity. Reads of the server state are synchronized on the state
 * object. The After hook clears App.userId and AccountStore, static login state that would
 * otherwise carry into the next test.
 */
package com.meltabex.station01.login

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.core.App
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.event.LoginEvent
import com.meltabex.station01.module.login.LoginActivity
import com.meltabex.station01.module.login.LoginStatusCallActivity
import com.meltabex.station01.module.login.ResetPwdActivity
import com.meltabex.station01.module.login.SignActivity
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.store.AccountStore
import com.meltabex.station01.utils.CacheUtil
import com.meltabex.station01.utils.SpUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Sign-up, password reset and logging in, screen by screen against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val standIn = StandInRule()
    /**
     * A getter, so each read goes to the rule's current server rather than one captured when the
     * test object was built.
     */
    private val state get() = standIn.server.state
    /**
     * Filled only while the test is registered on the default EventBus; the reset test expects
     * exactly one event in it.
     */
    private val logins = mutableListOf<LoginEvent>()

    @Subscribe
    fun onLogin(event: LoginEvent) {
        logins += event
    }

    @After
    fun forgetTheUser() {
        // These statics outlive any activity, so a login in one test would otherwise show as
        // logged in during the next.
        App.userId = null
        AccountStore.reset()
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick()

    /** Types the code of the captcha the screen shows, as the user reads it off the image. */
    private fun Activity.captcha(image: Int, field: Int) {
        // Waiting until the image has a drawable means the captcha request has been answered, so
        // last() is the row for the image on this screen.
        standIn.await { findViewById<ImageView>(image).drawable != null }
        type(field, synchronized(state) { state.table("captchas").last().getString("code") })
    }

    /** Asks for the SMS code and returns the code the stand-in sent to [phone]. */
    private fun Activity.sms(phone: String, send: Int): String {
        click(send)
        // The toast follows the server's answer, so the sms row exists when find runs; the !!
        // fails the test if it does not.
        standIn.await { ShadowToast.getTextOfLatestToast() == "发送成功" }
        return synchronized(state) { state.find("sms", "phone", phone)!!.getString("code") }
    }

    private fun Activity.next(): Intent {
        // peek leaves the intent queued and nextStartedActivity then removes it, so successive
        // calls return started activities in order.
        standIn.await { shadowOf(this).peekNextStartedActivity() != null }
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun aNewUserRegisters() {
        val sign = Robolectric.buildActivity(SignActivity::class.java).setup().get()
        sign.captcha(R.id.iv_refresh_captcha, R.id.et_image_code)
        sign.type(R.id.et_nickname, "Cora")
        sign.type(R.id.et_phone, "13900000003")
        sign.type(R.id.et_verify_code, sign.sms("13900000003", R.id.tv_send_sms))
        // Checked right after the code arrives: the countdown keeps the send button disabled.
        assertFalse("the countdown holds the SMS button", sign.findViewById<TextView>(R.id.tv_send_sms).isEnabled)
        sign.type(R.id.et_pwd, "abc123")
        sign.type(R.id.et_confirm_pwd, "abc123")
        sign.click(R.id.iv_agree)
        sign.click(R.id.tv_register)

        val next = sign.next()
        assertEquals(LoginStatusCallActivity::class.java.name, next.component!!.className)
        // The same outcome screen gets type 1 after registering; the reset flow below expects 2.
        assertEquals(1, next.getIntExtra("type", 0))
        assertTrue(sign.isFinishing)
        // Looking the row up by phone and comparing nickname and password shows the form reached
        // the server as typed.
        val user = state.find("users", "phone", "13900000003")!!
        assertEquals("Cora", user["nickname"])
        assertEquals("abc123", user["password"])
    }

    @Test
    fun aUserResetsThePasswordAndLogsInWithTheNewOne() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click(R.id.tv_forget_pwd)
        // The intent LoginActivity started for the forgotten-password link builds the reset
        // screen, so it gets whatever extras login passed.
        val reset = Robolectric.buildActivity(ResetPwdActivity::class.java, login.next()).setup().get()
        reset.captcha(R.id.ivCaptcha, R.id.imgCode)
        reset.type(R.id.etPhone, "13800000001")
        reset.type(R.id.etVerifyCode, reset.sms("13800000001", R.id.tvSendCode))
        reset.type(R.id.etPwd, "fresh-pass")
        reset.type(R.id.etConfirmPwd, "fresh-pass")
        reset.click(R.id.btnReset)
        assertEquals(2, reset.next().getIntExtra("type", 0))

        // Registered only around the login click so the list holds just this login's event;
        // finally keeps a failed wait from leaving the test subscribed.
        EventBus.getDefault().register(this)
        try {
            login.type(R.id.et_phone, "13800000001")
            login.type(R.id.et_pwd, "fresh-pass")
            login.click(R.id.tv_login)
            // Finishing the login screen is taken as the sign that the login completed.
            standIn.await { login.isFinishing }
        } finally {
            EventBus.getDefault().unregister(this)
        }
        val token = SpUtil.getString(login, "token", "")
        // The token saved in SharedPreferences must resolve on the server to uid 10001, the
        // account whose password was just reset.
        assertEquals("10001", state.uidOf(token))
        assertEquals("10001", App.userId)
        // Ann is the nickname the server holds for 10001; it must reach the userCache entry.
        assertEquals("Ann", CacheUtil.getObject(login, "userCache", ExtUserBean::class.java)!!.nickname)
        assertTrue(logins.single().isLogin)
    }

    @Test
    fun aWrongSmsCodeIsRefusedWithTheServersMessage() {
        val reset = Robolectric.buildActivity(ResetPwdActivity::class.java).setup().get()
        reset.captcha(R.id.ivCaptcha, R.id.imgCode)
        reset.type(R.id.etPhone, "13800000002")
        // The prefix 0 makes the code wrong while a real code has still been issued, so the
        // refusal comes from the server's check.
        reset.type(R.id.etVerifyCode, "0" + reset.sms("13800000002", R.id.tvSendCode))
        reset.type(R.id.etPwd, "other-pass")
        reset.type(R.id.etConfirmPwd, "other-pass")
        reset.click(R.id.btnReset)

        standIn.await { ShadowToast.getTextOfLatestToast() == "短信验证码错误" }
        // No screen starts and the password for 10002 stays at its original value.
        assertNull(shadowOf(reset).peekNextStartedActivity())
        assertEquals("123456", state.find("users", "uid", "10002")!!["password"])
    }

    @Test
    fun mismatchedPasswordsAreRefusedBeforeAnyRequest() {
        val sign = Robolectric.buildActivity(SignActivity::class.java).setup().get()
        val calls = OkClientHelper.client().dispatcher
        // Waits for the captcha load to end so no request is still running when the counts are
        // checked at the end.
        standIn.await { sign.findViewById<ImageView>(R.id.iv_refresh_captcha).drawable != null && calls.runningCallsCount() == 0 }
        sign.type(R.id.et_nickname, "Dan")
        sign.type(R.id.et_phone, "13900000004")
        sign.type(R.id.et_verify_code, "123456")
        sign.type(R.id.et_pwd, "abc123")
        sign.type(R.id.et_confirm_pwd, "abc124")
        sign.click(R.id.iv_agree)
        sign.click(R.id.tv_register)

        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast())
        // Zero running and zero queued calls on the shared dispatcher show the mismatch is refused
        // before anything is sent.
        assertEquals(0, calls.runningCallsCount() + calls.queuedCallsCount())
    }
}
