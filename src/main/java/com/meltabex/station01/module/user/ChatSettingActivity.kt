package com.meltabex.station01.module.user

import android.view.View
import com.meltabex.station01.R
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.utils.SpUtil

/**
 * The user's chat settings, the preferences the chat reads per user: Enter sends the message
 * (enterSendMsg + uid, EnterSendEditText) and voice messages play on the earpiece (modelEar + uid,
 * BaseSensorActivity).
 */
class ChatSettingActivity : BaseAct() {
    private val toggles get() = mapOf(R.id.toggleEnterSend to "enterSendMsg", R.id.toggleEar to "modelEar")

    override fun getLayoutId() = R.layout.activity_chat_setting

    override fun initView() {
        toggles.forEach { (id, key) -> findViewById<View>(id).isSelected = SpUtil.getBoolean(this, key + App.userId, false) }
    }

    override fun initListener() {
        findViewById<View>(R.id.rl_back).setOnClickListener { finish() }
        toggles.forEach { (id, key) ->
            findViewById<View>(id).setOnClickListener {
                it.isSelected = !it.isSelected
                SpUtil.putBoolean(this, key + App.userId, it.isSelected)
            }
        }
    }
}
