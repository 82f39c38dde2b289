/*
 * Renders one file message in the chat list as a card with the file's name, size and type icon, a
 * SectorView for download state, and a left or right side icon depending on who sent it. The init
 * block styles and binds the card from msgBean, then wires a tap that opens or downloads the file
 * and a long press that shows an action menu. Download progress flows from DownloadManager through
 * progress, which filters by URL, into updateProgress. updateProgress drives the SectorView and
 * flips msgBean.isFileExist when the download completes.
 */
package com.meltabex.station01.msgType

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.meltabex.station01.R
import com.meltabex.station01.entity.AdminBean
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.extension.ensureAllFilesAccess
import com.meltabex.station01.module.chat.FileBrowserActivity
import com.meltabex.station01.widget.SectorView
import com.meltabex.station01.widget.chatPop.PopType

import app.popup.item.ItemSelectListener
import app.popup.item.PopItem
import app.popup.item.PopMenu

import app.common.util.system.device.NetworkUtil
import com.meltabex.station01.callback.ChatActions
import com.meltabex.station01.net.download.DownloadManager
import com.meltabex.station01.util.ImageUrls

import org.jetbrains.anko.startActivity

import java.io.File

/**
 * 功能：聊天界面文件消息展示 + 下载进度 + 打开文件 + 长按菜单
 */
class MsgFile constructor(
    context: Context,
    val msgBean: MsgBean,
    chatPopClickable: Boolean = false,
    isVip: Boolean? = null,
    adminBean: AdminBean? = null
) : BaseTypeMsgView(context) {

    /**
     * Every findViewById here relies on the views of item_chat_file_message being present when
     * init runs. The tap and long-press handlers and the progress callback keep reading and
     * mutating this same msgBean later.
     */
    init {
        // 初始化 UI
        if (msgBean.orientation == 1) {//1:自己
            findViewById<ConstraintLayout>(R.id.con_msg).setBackgroundResource(R.drawable.message_bg)
            findViewById<TextView>(R.id.text_file_name).setTextColor(ContextCompat.getColor(context,R.color.card_ssv_title_color_file_1))
            findViewById<TextView>(R.id.text_file_size).setTextColor(ContextCompat.getColor(context,R.color.card_ssv_title_color_file_2))
            // Both branches apply the same background and text colours, so the only difference is
            // which side icon shows: iv_file_right for own messages, iv_file_left otherwise.
            findViewById<ImageView>(R.id.iv_file_left).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_file_right).visibility = View.VISIBLE
        }else {
            findViewById<ImageView>(R.id.iv_file_left).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_file_right).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.con_msg).setBackgroundResource(R.drawable.message_bg)
            findViewById<TextView>(R.id.text_file_name).setTextColor(ContextCompat.getColor(context,R.color.card_ssv_title_color_file_1))
            findViewById<TextView>(R.id.text_file_size).setTextColor(ContextCompat.getColor(context,R.color.card_ssv_title_color_file_2))
        }
        // setMsgMargin tests orientation == 0, so any value other than 0 gets the same arrangement
        // as 1.
        setMsgMargin(msgBean.orientation)
        // 文件信息绑定
        try {
            // remark is expected to be a JSON object with fileName, fileSize and fileType. If
            // parsing or any later step throws, the catch only resets the icon. Text and
            // SectorView state assigned before the failure are kept, and the rest stay as the
            // layout defines them.
            val jsonObject: JSONObject = JSON.parseObject(msgBean.remark)
            val name = jsonObject.get("fileName")
            findViewById<TextView>(R.id.text_file_name).text=name.toString()
            findViewById<TextView>(R.id.text_file_size).text=jsonObject.get("fileSize").toString()
            // Own messages always count as present locally, because a tap opens their content
            // directly as a path. Received ones use the isFileExist flag, which taps and finished
            // downloads update.
            findViewById<SectorView>(R.id.svFileStatus).isFileExist = if(msgBean.orientation == 1) true else msgBean.isFileExist
          // fileType is matched by equality with exact lowercase strings, so "PDF" or a missing
          // key both fall to the unknown icon.
          findViewById<ImageView>(R.id.icon_file).setImageResource(
                when(jsonObject.get("fileType")){
                    "word" -> R.mipmap.file_type_word
                    "excel" -> R.mipmap.file_type_excel
                    "ppt" -> R.mipmap.file_type_ppt
                    "pdf" -> R.mipmap.file_type_pdf
                    "zip" -> R.mipmap.file_type_zip
                    "txt" -> R.mipmap.file_type_txt
                    else -> R.mipmap.file_type_unknown

                }
            )
        }catch (e:Exception){
            findViewById<ImageView>(R.id.icon_file).setImageResource(R.mipmap.file_type_unknown)
        }
        // 点击文件：
        // 1.本地有文件 → 打开 FileBrowserActivity
        // 2.没文件 → 下载（显示进度）
        this.setOnClickListener {
            if(msgBean.orientation != 1){
                // Received files live under the app-specific external directory downFile, named by
                // NetworkUtil.fileName(content). The same path is checked on every tap, so a file
                // downloaded earlier is found again instead of being fetched twice.
                val localFile = File(context.getExternalFilesDir("downFile"),NetworkUtil.fileName(msgBean.content))
                // The flag is set on both msgBean and the SectorView, so a view rebuilt from this
                // bean also shows the file as present. The viewer then gets the local path and the
                // raw remark.
                if (localFile.exists()){
                    msgBean.isFileExist = true
                    findViewById<SectorView>(R.id.svFileStatus).isFileExist = true
                    context.startActivity<FileBrowserActivity>("path" to localFile.absolutePath,"remark" to msgBean.remark)
                }
                // 不存在就点击下载
                if(!localFile.exists() && context.ensureAllFilesAccess()){
                    // The file is fetched from ImageUrls.fileUrl(content) using the application
                    // context. Every report goes through progress, which drops those whose url
                    // differs from msgBean.content.
                    DownloadManager.instance.download(context.applicationContext,ImageUrls.fileUrl(msgBean.content)){percent, url ->
                        progress(percent,url)
                    }
                }
            }else{
                // For own messages, content is handed over as the local path with no existence
                // check or download.
                context.startActivity<FileBrowserActivity>("path" to msgBean.content,"remark" to msgBean.remark)
            }
        }

        //长按文件 删除撤回等
        this.setOnLongClickListener {
            // In VIP mode the long press is consumed without a menu, and returning true also keeps
            // the tap listener from firing for this gesture.
            if(isVip == true) {return@setOnLongClickListener true}
            // Admin rights count as false when adminBean is null. Each action casts context to
            // ChatActions, so the hosting context must implement it, or the cast throws when an
            // item is chosen.
            PopMenu(context)
                .setItems(ImageUrls.buildPopItems(context,msgBean,adminBean?.isAdmin() ?: false))
                .setListener(object : ItemSelectListener{
                    override fun onItemSelected(pop: PopItem) {
                        when(pop.type){
                            PopType.Delete -> {
                                (context as ChatActions).deleteMsg(msgBean)
                            }
                            PopType.DeleteAll -> {
                                (context as ChatActions).deleteAllMsg(msgBean)
                            }
                            PopType.WithDraw -> {
                                (context as ChatActions).withdrawMsg(msgBean)
                            }
                            PopType.Forward -> {
                                (context as ChatActions).forwardMsg(msgBean)
                            }
                            PopType.Collection -> {
                                (context as ChatActions).collectMsg(msgBean)
                            }
                            PopType.Quote -> {
                                (context as ChatActions).quoteMsg(msgBean)
                            }
                            PopType.MultipleSelect -> {
                                // The message is marked checked before multi-select starts, so it
                                // appears already selected.
                                msgBean.setChecked(true)
                                (context as ChatActions).enterMultiSelect()
                            }
                            else -> {}
                        }
                    }
                })
                .show(this,chatPopClickable, msgBean.orientation)
            // Consumes the long click so the tap handler does not also run.
            true
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.item_chat_file_message
    }

    // 根据消息方向调整文件图标与文件信息的位置
    fun setMsgMargin(orientation: Int) {
        // Orientation 0 pins the icon to the parent's end and stretches the info column from the
        // parent's start to the icon, with START gravity. Other values mirror this. Each branch
        // UNSETs the opposing constraints, so neither view is ever constrained to both sides at
        // once.
        val iconId = R.id.icon_file
        val iconParams = findViewById<ImageView>(iconId).layoutParams as ConstraintLayout.LayoutParams
        val infoId = R.id.ll_file_info
        val infoParams = findViewById<LinearLayout>(infoId).layoutParams as ConstraintLayout.LayoutParams
        findViewById<LinearLayout>(infoId).gravity = if (orientation == 0) Gravity.START else Gravity.END
        if (orientation == 0) {
            iconParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            iconParams.startToStart = ConstraintLayout.LayoutParams.UNSET
            infoParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            infoParams.endToStart = iconId
            infoParams.startToEnd = ConstraintLayout.LayoutParams.UNSET
            infoParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
        } else {
            iconParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            iconParams.endToEnd = ConstraintLayout.LayoutParams.UNSET
            infoParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            infoParams.endToStart = ConstraintLayout.LayoutParams.UNSET
            infoParams.startToEnd = iconId
            infoParams.startToStart = ConstraintLayout.LayoutParams.UNSET
        }
        // Reassigning layoutParams makes each view request a new layout with the changed
        // constraints.
        findViewById<ImageView>(iconId).layoutParams = iconParams
        findViewById<LinearLayout>(infoId).layoutParams = infoParams
    }

    // 下载进度回调 → 仅当前消息的文件才更新进度
    private fun progress(progress:Float,url:String){
        // Only reports for this message's content reach updateProgress, so progress for any other
        // file is ignored.
        if(url == msgBean.content) updateProgress(progress)
    }

    // 更新进度条，下载完成后标记文件已存在
    fun updateProgress(progress: Float) {
        // Any exception is swallowed, so a failed update leaves the sector as it was.
        try {
            // progress is a fraction where 1.0 means done. At 0.4 only the sector moves. At 1.0,
            // setting isFileExist on msgBean and the SectorView is also queued through post, while
            // the sector is set to 1.0 at once.
            if (progress >= 1.0f) {
                post {
                    msgBean.isFileExist = true
                    findViewById<SectorView>(R.id.svFileStatus).isFileExist = true
                }
            }
            findViewById<SectorView>(R.id.svFileStatus).setProgress(progress)
        } catch (e: Exception) {
        }
    }

}
