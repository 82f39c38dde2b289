package com.meltabex.station01.module.login

import android.widget.TextView
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseEmptyActivity

/** Tells that the account was made (extra "type" 1) or the password reset (2); its button goes back to logging in. */
class LoginStatusCallActivity : BaseEmptyActivity() {

    override fun getLayoutId() = R.layout.activity_login_status

    override fun initView() {
        val registered = intent.getIntExtra("type", 1) == 1
        findViewById<TextView>(R.id.tv_status).text = if (registered) "注册成功" else "密码重置成功"
        findViewById<TextView>(R.id.tv_to_login).setOnClickListener { finish() }
    }
}
