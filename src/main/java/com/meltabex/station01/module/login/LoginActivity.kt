/*
 * Logs the user in by phone and password. login reads and checks the two fields, disables the
 * button and posts them. On a 200 reply it stores the token and user in SessionStore, posts
 * LoginEvent and returns to the main screen, opening it if none exists. On other replies or errors
 * it re-enables the button and shows a message.
 */
package com.meltabex.station01.module.login

import android.widget.EditText
import android.widget.TextView
import app.login.LoginUtil
import app.upload.ResultCallback
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseEmptyActivity
import com.meltabex.station01.entity.user.LoginData
import com.meltabex.station01.event.LoginEvent
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.store.SessionStore
import com.meltabex.station01.upload.ResponseUtil
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

/**
 * Logs in with phone and password; opened with no extras by LoginUtil when there is no token and
 * after logout (then without the main screen, which it opens again). Leads to sign-up and reset.
 */
class LoginActivity : BaseEmptyActivity() {

    override fun getLayoutId() = R.layout.activity_login

    override fun initView() {
        // Hides what is typed in the password field.
        LoginUtil.maskPassword(findViewById(R.id.et_pwd))
    }

    override fun initListener() {
        findViewById<TextView>(R.id.tv_login).setOnClickListener { login() }
        findViewById<TextView>(R.id.tv_sign).setOnClickListener { startActivity<SignActivity>() }
        findViewById<TextView>(R.id.tv_forget_pwd).setOnClickListener { startActivity<ResetPwdActivity>() }
    }

    private fun login() {
        val phone = findViewById<EditText>(R.id.et_phone).text.toString().trim()
        val password = findViewById<EditText>(R.id.et_pwd).text.toString().trim()
        // `return showToast(...)` shows the hint and stops; the phone is checked before the
        // password.
        if (phone.isEmpty()) return showToast("请输入手机号")
        if (password.isEmpty()) return showToast("请输入密码")
        val button = findViewById<TextView>(R.id.tv_login)
        // Blocks a second tap while a request is in flight; both callbacks turn it back on.
        button.isEnabled = false
        OkClientHelper.post(
            this, "login", FormBody.Builder().add("phone", phone).add("password", password).build(),
            LoginData::class.java, object : ResultCallback {
                override fun onSuccess(result: Any?) {
                    button.isEnabled = true
                    val reply = result as LoginData
                    // A non-200 reply keeps the screen open and shows the server's msg.
                    if (reply.code != 200) return showToast(reply.msg)
                    // Token and user are set, then committed, before LoginEvent goes out.
                    SessionStore.token = reply.data?.token
                    SessionStore.user = reply.data?.user
                    SessionStore.commit()
                    EventBus.getDefault().post(LoginEvent(true))
                    // After a logout no main screen exists, so one is started; otherwise finishing
                    // returns to the existing one.
                    if (MainActivity.getInstance() == null) startActivity<MainActivity>()
                    finish()
                }

                override fun onFailure(error: Any?) {
                    button.isEnabled = true
                    showToast(ResponseUtil.getMessage(error))
                }
            })
    }
}
