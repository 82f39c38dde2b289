/*
 * Shows the login prompt, with a title that depends on fastLogin, and sends the user's choice for
 * the code in one POST. On a 200 reply the screen closes, with a toast only when the login was
 * allowed. Any other code shows the server's msg and keeps the screen open, so the user can choose
 * again.
 */
package com.meltabex.station01.module.windows

import android.widget.TextView
import app.upload.ResultCallback
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.upload.ResponseUtil
import okhttp3.FormBody

/**
 * Confirms on the phone a login on the PC ([code], extra "fastLogin" when the offline sync opened
 * it): pc_login_confirm {code, status 1 (log in) or 0 (refuse)}, then closes.
 */
class PCLoginConfirmAct : BaseAct() {
    /**
     * Empty when the extra is missing; it is sent as it is with either answer.
     */
    private var code = ""

    override fun getLayoutId() = R.layout.activity_pc_login_confirm

    override fun initView() {
        code = intent.getStringExtra("code").orEmpty()
        val fast = intent.getBooleanExtra("fastLogin", false)
        findViewById<TextView>(R.id.tvPcLoginCode).text = if (fast) "电脑端请求登录" else "扫码登录"
        findViewById<TextView>(R.id.tvPcLoginConfirm).setOnClickListener { answer(1) }
        findViewById<TextView>(R.id.tvPcLoginCancel).setOnClickListener { answer(0) }
    }

    private fun answer(status: Int) {
        // Status goes in the form as the string "1" or "0".
        OkClientHelper.post(this, "pc_login_confirm", FormBody.Builder().add("code", code).add("status", "$status").build(),
            BaseResData::class.java, object : ResultCallback {
                override fun onSuccess(result: Any?) {
                    val reply = result as BaseResData
                    if (reply.code == 200) {
                        // A refusal (status 0) closes the screen without a toast.
                        if (status == 1) showToast("已在电脑端登录")
                        finish()
                    } else {
                        showToast(reply.msg)
                    }
                }

                override fun onFailure(result: Any?) = showToast(ResponseUtil.getMessage(result))
            })
    }
}
