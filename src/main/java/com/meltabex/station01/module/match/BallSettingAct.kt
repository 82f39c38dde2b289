package com.meltabex.station01.module.match

import android.app.Activity
import android.widget.Switch
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.utils.SpUtil

/**
 * The match tab's settings: one switch per preference the tab reads (Score_ext's flags). Any
 * change answers RESULT_OK, so the tab redraws its pages. Extra "type": the page it was opened from.
 */
class BallSettingAct : BaseAct() {

    override fun getLayoutId() = R.layout.act_ball_setting

    override fun initView() {
        findViewById<Switch>(R.id.sw_language).apply {
            isChecked = SpUtil.getInt(this@BallSettingAct, "match_language", 0) == 1
            setOnCheckedChangeListener { _, on -> SpUtil.putInt(this@BallSettingAct, "match_language", if (on) 1 else 0); changed() }
        }
        bind(R.id.sw_card, "match_card_enable", true)
        bind(R.id.sw_corner, "match_corner_enable", true)
        bind(R.id.sw_rank, "match_rank_enable", false)
        bind(R.id.sw_alert, "match_alert_attention", false)
        bind(R.id.sw_home_away, "match_basket_home_away", true)
        findViewById<android.view.View>(R.id.tv_setting_back).setOnClickListener { finish() }
    }

    /** a switch showing preference [key] (default [def]) and saving each change */
    private fun bind(id: Int, key: String, def: Boolean) {
        findViewById<Switch>(id).apply {
            isChecked = SpUtil.getBoolean(this@BallSettingAct, key, def)
            setOnCheckedChangeListener { _, on -> SpUtil.putBoolean(this@BallSettingAct, key, on); changed() }
        }
    }

    private fun changed() = setResult(Activity.RESULT_OK, intent)
}
