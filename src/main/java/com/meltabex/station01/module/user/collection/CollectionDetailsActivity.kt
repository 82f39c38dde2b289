/*
 * Reads the saved MsgBean from the intent and shows its sender and formatted time, then picks by
 * content_type how to show the body: text goes through the emoji view, images and videos load into
 * the image view with Glide, and files and voice show as text. Delete removes the row by mid from
 * the local collection store, posts a MessageEvent and closes.
 */
package com.meltabex.station01.module.user.collection

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.clock.TimeFormatter
import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.event.MessageEvent
import com.meltabex.station01.util.ImageUrls
import com.meltabex.station01.widget.EmojiTextView
import org.greenrobot.eventbus.EventBus

/**
 * One saved message ("data": MsgBean): its sender and time, its text, picture (image, video
 * thumbnail) or file name / voice length. Delete takes it out of the collection and tells the
 * collection lists (MessageEvent type 0).
 */
class CollectionDetailsActivity : BaseAct() {
    private lateinit var msg: MsgBean

    override fun getLayoutId() = R.layout.activity_collection_details

    override fun initData() {
        // A missing extra, or one that is not a MsgBean, finishes the screen at once instead of
        // showing an empty page.
        msg = intent.getSerializableExtra("data") as? MsgBean ?: return finish()
        findViewById<TextView>(R.id.tv_name).text = "${msg.nickname}  ${TimeFormatter.formatTime(msg.timestamp)}"
        val content = findViewById<EmojiTextView>(R.id.tv_content)
        val image = findViewById<ImageView>(R.id.iv_image)
        image.visibility = if (msg.content_type == "img" || msg.content_type == "video") View.VISIBLE else View.GONE
        when (msg.content_type) {
            "txt" -> content.setEmojiText(msg.content)
            "img" -> Glide.with(this).load(ImageUrls.toUrl(msg.content)).into(image)
            "video" -> Glide.with(this).load(ImageUrls.toUrl(msg.remark)).into(image)
            "file" -> content.text = try { JSON.parseObject(msg.remark).getString("fileName") } catch (e: Exception) { msg.content }
            "voice" -> content.text = "语音 ${msg.remark ?: "1"}\""
        }
    }

    override fun initListener() {
        findViewById<View>(R.id.rl_back).setOnClickListener { finish() }
        findViewById<View>(R.id.tv_delete).setOnClickListener {
            DbDao.getInstance(applicationContext)?.deleteCollection(msg.mid)
            EventBus.getDefault().post(MessageEvent(msg.mid, 0, null))
            showToast("已删除")
            finish()
        }
    }
}
