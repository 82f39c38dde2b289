/*
 * Shows the web page of a URL in the fragment's WebView, whether the URL arrives before or after
 * the view exists. initView turns on JavaScript, keeps navigation inside the WebView and loads any
 * URL already stored. loadUrl and its two aliases store the URL, then load it when the view is
 * there. release stops the page and blanks the view.
 */
package com.meltabex.station01.ui.match

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import app.station.base.BaseFragment
import com.meltabex.station01.R

/** A match's analysis page: the web page of its analysis_url. */
class AnalystFrag : BaseFragment() {
    private var url: String? = null

    override fun getLayoutId() = R.layout.frag_analyst

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {
        mView?.findViewById<WebView>(R.id.webAnalyst)?.apply {
            settings.javaScriptEnabled = true
            // Setting a WebViewClient makes links open in this WebView instead of being handed to
            // a browser.
            webViewClient = WebViewClient()
        }
        load()
    }

    fun loadUrl(url: String?) {
        this.url = url
        load()
    }

    fun loadAnalysis(url: String?) = loadUrl(url)

    fun loadLineup(url: String?) = loadUrl(url)

    /**
     * A null or empty URL, or a view not created yet, loads nothing; the stored URL waits for
     * initView.
     */
    private fun load() {
        val page = url
        if (!page.isNullOrEmpty()) mView?.findViewById<WebView>(R.id.webAnalyst)?.loadUrl(page)
    }

    /** Stops the page when the room closes. */
    fun release() {
        mView?.findViewById<WebView>(R.id.webAnalyst)?.apply {
            stopLoading()
            loadUrl("about:blank")
        }
    }
}
