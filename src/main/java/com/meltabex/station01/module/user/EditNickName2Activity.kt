/*
 * Fills the field from the "name" extra. Save trims the text, refuses an empty result with a
 * toast, and otherwise returns it with RESULT_OK.
 */
package com.meltabex.station01.module.user

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct

/** Edits the user's nickname ("name"): a non-blank one goes back to the caller as "content". */
class EditNickName2Activity : BaseAct() {
    override fun getLayoutId() = R.layout.activity_edit_text

    override fun initView() {
        findViewById<TextView>(R.id.tv_title).text = "修改昵称"
        findViewById<EditText>(R.id.et_content).setText(intent.getStringExtra("name"))
    }

    override fun initListener() {
        findViewById<View>(R.id.rl_back).setOnClickListener { finish() }
        findViewById<View>(R.id.tv_save).setOnClickListener {
            val name = findViewById<EditText>(R.id.et_content).text.toString().trim()
            // The text is trimmed first, so input of only spaces counts as empty and the screen
            // stays open.
            if (name.isEmpty()) return@setOnClickListener showToast("请输入昵称")
            setResult(RESULT_OK, Intent().putExtra("content", name))
            finish()
        }
    }
}
