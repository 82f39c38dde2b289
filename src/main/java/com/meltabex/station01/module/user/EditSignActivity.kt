/*
 * Uses the same edit layout as the nickname screen, titled for the signature. Save returns the
 * trimmed text with RESULT_OK without any check, so an empty signature is returned too.
 */
package com.meltabex.station01.module.user

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct

/** Edits the user's signature ("sign"; may be empty): it goes back to the caller as "content". */
class EditSignActivity : BaseAct() {
    override fun getLayoutId() = R.layout.activity_edit_text

    override fun initView() {
        findViewById<TextView>(R.id.tv_title).text = "个性签名"
        findViewById<EditText>(R.id.et_content).setText(intent.getStringExtra("sign"))
    }

    override fun initListener() {
        findViewById<View>(R.id.rl_back).setOnClickListener { finish() }
        findViewById<View>(R.id.tv_save).setOnClickListener {
            // Back finishes without setResult, so the caller gets a cancel; only save returns
            // "content".
            setResult(RESULT_OK, Intent().putExtra("content", findViewById<EditText>(R.id.et_content).text.toString().trim()))
            finish()
        }
    }
}
