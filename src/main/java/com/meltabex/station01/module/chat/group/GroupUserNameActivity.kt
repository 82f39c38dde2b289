/*
 * Lets the user edit their own remark name for a group, then either hands the text back to the
 * caller or saves it on the server. initData reads "gid", "isRequest" and the previous "name" from
 * the launching intent and pre-fills the field. The confirm button branches on isRequest. In
 * network mode the trimmed text is posted to remark_group. When the response code is 200, the
 * cached group details and the group remark row are updated, a GroupRemarkEvent is built and the
 * screen closes.
 */
package com.meltabex.station01.module.chat.group

import android.app.Activity
import android.content.Intent
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.R.layout as LayoutRes
import com.meltabex.station01.event.GroupRemarkEvent
import com.meltabex.station01.upload.ResponseUtil
import app.upload.ResultCallback
import kotlinx.android.synthetic.main.activity_group_user_name.*
import org.greenrobot.eventbus.EventBus
import okhttp3.FormBody

class GroupUserNameActivity : BaseAct() {

    override fun getLayoutId(): Int {
        return LayoutRes.activity_group_user_name
    }

    private var groupId: String? = null
    /**
     * Defaults to true, so a caller that omits the "isRequest" extra gets the network path instead
     * of a plain result.
     */
    private var isRequest = true
    override fun initData() {
        groupId = intent.getStringExtra("gid")
        isRequest = intent.getBooleanExtra("isRequest", true)

        val oldName = intent.getStringExtra("name")

        //设置之前的数据
        try {
            // A null or empty previous name leaves the field blank; otherwise the cursor goes to
            // the end, so "Team" puts it at index 4.
            if (oldName != null && oldName.isNotEmpty()) {
                etName.setText(oldName)
                etName.setSelection(oldName.length)
            }
        } catch (e: Exception) {
        }

    }

    override fun initListeners() {
        lavBack.setOnClickListener { onBackClick(this) }
        tvConfirm.setOnClickListener { onConfirmClick(this) }
    }

    override fun initSubViews() {

    }

    private fun onBackClick(activity: GroupUserNameActivity) {
        activity.finish()
    }

    private fun onConfirmClick(activity: GroupUserNameActivity) {
        //根据是否要请求网络来处理事件
        if (!isRequest) {
            // Local mode sends no request: the caller gets the trimmed text under "name" with
            // RESULT_OK, and whitespace-only input comes back as "".
            setResult(
                Activity.RESULT_OK,
                Intent().putExtra("name", etName.text.toString().trim())
            )
            finish()
        } else {
            ltLayout.showLoading()
            submitGroupRemark(0)
        }
    }

    /***
     * 请求修改备注名称
     */
    fun submitGroupRemark(page: Int) {
        // groupId is force-unwrapped here, so starting network mode without a "gid" extra throws.
        OkClientHelper.post(
            this,
            "remark_group",
            FormBody.Builder().add("gid", groupId!!)
                .add("user_remark", etName.text.toString().trim())
                .build(),
            BaseResData::class.java,
            object : ResultCallback {
                override fun onFailure(any: Any?) {
                    ltLayout.hideLoading()
                    showToast(ResponseUtil.getMessage(any))
                }

                // The parsed BaseResData is handled in this callback. Only code 200 counts as
                // saved; any other code shows the server message and keeps the screen open for
                // another try.
                override fun onSuccess(any: Any?) {
                    val data = any as BaseResData
                    ltLayout.hideLoading()
                    if (data.code == 200) {
                        showToast("设置成功")
                        //更新缓存
                        DbDao.getInstance(applicationContext)?.apply {
                            // The cached details are changed only if a row for this group already
                            // exists; otherwise only the remark row below is written.
                            queryGroupDetails(groupId!!)?.let {
                                it.user_remark = etName.text.toString().trim()
                                DbDao.getInstance(applicationContext)?.updateGroupDetails(it)
                            }
                        }
                        DbDao.getInstance(applicationContext)?.apply {
                            // App.userId is force-unwrapped, so this write needs a known current
                            // user.
                            updateGroupRemark(
                                App.userId!!,
                                groupId!!,
                                etName.text.toString().trim()
                            )
                        }
                        //通知更新界面
                        EventBus.getDefault().post(
                            GroupRemarkEvent(
                                groupId!!,
                                etName.text.toString().trim()
                            )
                        )
                        finish()
                    } else {
                        showToast(data.msg)
                    }
                }
            })
    }
}
