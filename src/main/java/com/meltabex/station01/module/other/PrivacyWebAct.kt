package com.meltabex.station01.module.other

import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct

/** Shows the web page of the extra url under the extra title (the user agreement, the privacy policy). */
class PrivacyWebAct : BaseAct() {
    override fun getLayoutId() = R.layout.activity_privacy_web

    override fun initView() {
        findViewById<TextView>(R.id.tv_web_title).text = intent.getStringExtra("title")
        findViewById<TextView>(R.id.tv_web_back).setOnClickListener { finish() }
        val web = findViewById<WebView>(R.id.web_view)
        web.webViewClient = WebViewClient()
        intent.getStringExtra("url")?.let { web.loadUrl(it) }
    }
}
