/*
 * Shows a group's announcement and lets the group owner edit and publish it. initView reads the
 * group id, the current text, the user's remark and an owner flag from the launching Intent.
 * Non-owners get a read-only view with the text in tv_announce_content and no save button, while
 * owners get the editor with a character counter. Saving passes ActionGuard, an empty check and a
 * changed-text check, then sendNotice posts the form to "send_notice". On code 200 the returned
 * notice is stored as a local group message, recorded as the group's latest notice, posted as a
 * ChatMsgEvent, and the trimmed text is returned to the caller.
 */
package com.meltabex.station01.module.chat.group

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.view.View
import com.meltabex.station01.R
import app.upload.ResultCallback
import com.meltabex.station01.upload.ResponseUtil.getMessage
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.entity.msg.SingleMsgData
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.event.ChatMsgEvent
import com.meltabex.station01.listener.SimpleTextWatcher
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.utils.ActionGuard
import com.meltabex.station01.utils.CacheUtil.Companion.getObject
import kotlinx.android.synthetic.main.activity_group_announce.*
import lib.common.util.file.FileStorage
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus

/**
 * 发布公告
 * 群主可以编辑公告，其他成员只能查看公告的内容
 */
class GroupAnnounceActivity : BaseAct() {

    /**
     * sendNotice force-unwraps this, so an owner launch without a "gid" extra throws when saving.
     */
    private var gid: String? = null
    /**
     * Text passed in at launch, which onSaveClick compares against the edited text to decide
     * whether anything changed.
     */
    private var content: String? = null
    private var userRemark: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_group_announce
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        gid = intent.getStringExtra("gid")
        content = intent.getStringExtra("content")
        userRemark = intent.getStringExtra("userRemark")
        // A missing extra defaults to false, which gives the read-only view.
        val isOwner = intent.getBooleanExtra("isOwner", false)
        if (!isOwner) {
            tv_save.visibility = View.VISIBLE
            et_content.isEnabled = false
            et_content.clearFocus()
            et_content.isFocusableInTouchMode = false
            tv_save.visibility = View.GONE
            tv_tip.visibility = View.GONE
            nsv_view.visibility = View.VISIBLE
            re_edit.visibility = View.GONE
            tv_announce_content.text = content
        } else {
            tv_count.visibility = View.VISIBLE
        }
        // Runs for owners and non-owners alike; a 12-character announcement shows "12/200".
        if (!TextUtils.isEmpty(content)) {
            et_content.setText(content)
            tv_count.text = "${content!!.length}/200"
        }
    }

    override fun initData() {
    }

    override fun initListener() {
        re_back.setOnClickListener { onBackClick(it) }
        tv_save.setOnClickListener { onSaveClick(it) }
        et_content.addTextChangedListener(object : SimpleTextWatcher() {
            @SuppressLint("SetTextI18n")
            override fun afterTextChanged(s: Editable?) {
                tv_count.text = "${s?.length}/200"
            }
        })
    }

    private fun onBackClick(v: View) {
        finish()
    }

    private fun onSaveClick(v: View) {
        if (!ActionGuard.isAllowed()) {
            return
        }
        //保存修改的数据
        if (FileStorage.isInputEmpty(et_content, 0)) {
            showMsg("请输入群公告")
            return
        }
        // Only the edit is trimmed, so adding trailing spaces alone reports "未做修改"; if no content
        // was passed in, any non-empty text counts as a change.
        if (content != et_content.text.toString().trim()) {
            sendNotice(0)
        } else {
            showMsg("未做修改")
        }
    }

    fun sendNotice(type: Int) {
        tl_list.showLoading()
        val groupId: String = gid!!
        // Shadows the field and removes every run of four newlines, so "a\n\n\n\n\nb" is sent as
        // "a\nb"; the text later returned through setResult is only trimmed.
        val content: String = et_content.text.toString().trim().replace("\n\n\n\n", "")
        val params = FormBody.Builder()
            .add("gid", groupId)
            .add("content", content)
            .build()
        OkClientHelper.post(
            this,
            "send_notice",
            params,
            SingleMsgData::class.java,
            object : ResultCallback {
                override fun onFailure(obj: Any?) {
                    showMsg(getMessage(obj))
                    tl_list.showContent()
                }

                override fun onSuccess(obj: Any?) {
                    tl_list.showContent()
                    val data: SingleMsgData = obj as SingleMsgData
                    if (data.code == 200) {
                        // Reads the current user from the "userCache" entry; the cast throws if
                        // nothing is stored there.
                        val cuser: ExtUserBean =
                            getObject(
                                this@GroupAnnounceActivity,
                                "userCache",
                                ExtUserBean::class.java
                            ) as ExtUserBean
                        // Builds the outgoing group message from the mid, content and timestamp
                        // the server returned, with sender fields from the cached user.
                        val bean = MsgBean()
                        bean.to = gid
                        bean.to_avatar = ""
                        bean.to_name = ""
                        bean.type = "group"
                        bean.mid = data.data.mid
                        bean.from = cuser.uid
                        bean.avatar = cuser.avatar
                        bean.nickname = cuser.nickname
                        bean.sub_type = "message"
                        bean.content_type = "group_notice"
                        bean.content = data.data.content
                        bean.timestamp = data.data.timestamp
                        bean.from_name_remark = userRemark
                        bean.orientation = 1
                        // Stored under "group" plus the id, so gid "42" gives "group42"; if getDao
                        // returns null, both database writes are skipped without notice.
                        DbDao.getInstance(applicationContext)?.saveMsg("group$gid", bean)
                        // Only an existing group-details row gets the new mid as its
                        // nearbyNoticeMid.
                        DbDao.getInstance(applicationContext)?.queryGroupDetails(gid!!)?.let {
                            it.nearbyNoticeMid = data.data.mid
                            DbDao.getInstance(applicationContext)?.updateGroupDetails(it)
                        }
                        // Posted after both database writes, so the message is already stored when
                        // subscribers receive it.
                        EventBus.getDefault().post(ChatMsgEvent(bean))
                        setResult(Activity.RESULT_OK, Intent().putExtra("content", et_content.text.toString().trim()))
                        finish()
                    } else {
                        // On a non-200 code the screen stays open with the server message.
                        showMsg(data.msg)
                    }
                }
            })
    }

}
