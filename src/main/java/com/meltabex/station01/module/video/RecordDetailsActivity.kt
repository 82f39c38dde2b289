/*
 * Makes one GET with the id and type extras and, on a 200 reply, fills five text views from the
 * first record in data.list. A non-200 code or an empty list shows the server's msg, or a
 * no-record text when msg is null. A transport failure shows ResponseUtil's message.
 */
package com.meltabex.station01.module.video

import android.widget.TextView
import app.upload.ResultCallback
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.RecordVideoData
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.upload.ResponseUtil

/**
 * A recorded match, opened from the videos tab with extras "id" (match_id) and "type"
 * (video_type): `videos/detail/<id>?type=` gives that match's record, shown as title, teams, score
 * and time.
 */
class RecordDetailsActivity : BaseAct() {

    override fun getLayoutId() = R.layout.activity_record_details

    override fun initData() {
        val id = intent.getStringExtra("id")
        // Type is 0 when the extra is absent.
        val type = intent.getIntExtra("type", 0)
        OkClientHelper.get(this, "videos/detail/$id?type=$type", RecordVideoData::class.java, object : ResultCallback {
            override fun onSuccess(result: Any?) {
                val reply = result as RecordVideoData
                // Only the first record is shown; any further entries in the list are ignored.
                val record = reply.data?.list?.firstOrNull()
                // Both cases return here, so the views keep their layout text. For example, code
                // 200 with an empty list still shows msg if it is set.
                if (reply.code != 200 || record == null) {
                    showToast(reply.msg ?: "暂无录像")
                    return
                }
                findViewById<TextView>(R.id.tv_record_title).text = record.match_title
                findViewById<TextView>(R.id.tv_record_home).text = record.home_team_name
                findViewById<TextView>(R.id.tv_record_score).text = record.score
                findViewById<TextView>(R.id.tv_record_away).text = record.away_team_name
                findViewById<TextView>(R.id.tv_record_time).text = record.match_time
            }

            override fun onFailure(error: Any?) {
                showToast(ResponseUtil.getMessage(error))
            }
        })
    }

    override fun initListener() {
        findViewById<TextView>(R.id.tv_record_back).setOnClickListener { finish() }
    }
}
