/*
 * Shows the app name with the installed version (versionName) appended after " v", and closes when
 * the back row is tapped.
 */
package com.meltabex.station01.module.user

import android.view.View
import android.widget.TextView
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct

/** About the app: its name and version. */
class AboutUsActivity : BaseAct() {
    override fun getLayoutId() = R.layout.activity_about_us

    override fun initView() {
        // Read from the package manager for this app's own package, so the screen shows whichever
        // build is installed.
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.tv_version).text = getString(R.string.app_name) + " v" + version
    }

    override fun initListener() {
        findViewById<View>(R.id.rl_back).setOnClickListener { finish() }
    }
}
