/*
 * Lets the user browse, add and delete their own image stickers, keeping a list that mirrors the
 * server, a local database and the grid on screen. The list opens from the database with a fixed
 * "add" tile in front, then is replaced by the server's list. Picking an image runs a chain:
 * onActivityResult works out size and a device id, uploadWithBucket gets storage credentials and
 * uploads the file, and uploadEmoji registers the remote URL with the server. Deletion sends the
 * selected ids to the server, then updates the list, the database and other screens through an
 * EventBus event. Manage mode switches item taps from preview to selection.
 */
package com.meltabex.station01.module.user

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import lib.common.util.file.FileStorage

import com.meltabex.station01.R
import com.meltabex.station01.config.AppContext
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.db.EmojiCachedBean
import app.dialog.GroupTransferDialog
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.ImgEmojiData
import com.meltabex.station01.entity.OssScene
import com.meltabex.station01.entity.PhotoData
import com.meltabex.station01.entity.SingletonEmojiData
import com.meltabex.station01.event.EmojiEvent
import com.meltabex.station01.module.chat.AlbumActivity
import com.meltabex.station01.module.chat.ShowPicActivity
import com.meltabex.station01.module.chat.requestBucketCredentials
import com.meltabex.station01.net.OkClientHelper
import app.upload.ResultCallback
import app.upload.UploadCallback
import app.upload.UploadTask
import com.meltabex.station01.widget.GradientTextView
import com.meltabex.station01.widget.MultipleLayout

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

import java.io.File

import okhttp3.FormBody

class ImgEmojiManagerAct : BaseAct() {
    /**
     * Assigned in initData; initListener registers the item click handler on it, so initData has
     * to run first.
     */
    private lateinit var adapter: BaseItemAdapter<EmojiCachedBean>
    override fun getLayoutId(): Int = R.layout.activity_img_emoji_manager
    /**
     * The adapter is given this same list, so every change here must be followed by a notify call.
     * Index 0 always holds the "add" tile, and the count label subtracts it.
     */
    private val emojiList by lazy {  mutableListOf<EmojiCachedBean>() }
    /**
     * Toggled by the manage button. It decides whether the select marks show and whether tapping
     * an emoji selects it or opens a preview.
     */
    private var manageMode=false
    override fun initOther() {
    }

    override fun initData() {

        // The "add" tile goes in before the cached rows, so it lands at index 0, which later code
        // relies on.
        emojiList.add(EmojiCachedBean().apply{name="add"})
        DbDao.getInstance(AppContext.context)?.also {
            // Cached emojis show at once while the server request below is still running.
            it.queryAll()?.apply { emojiList.addAll(this) }
        }
        adapter=object : BaseItemAdapter<EmojiCachedBean>(this, R.layout.item_img_emoji, emojiList){
            override fun convert(helper: BannerViewHolder, bean: EmojiCachedBean?) {
                // The name "add" marks the tile that opens the image picker. It never shows a
                // select mark, even in manage mode.
                if (bean?.name=="add"){
                    Glide.with(mContext).load(R.mipmap.ic_add_emoji).into(helper.getImageView(R.id.iv_emoji))
                    helper.getView(R.id.iv_select).visibility=View.GONE
                }else{
                    helper.getView(R.id.iv_select).visibility=if (manageMode) View.VISIBLE else View.GONE
                    // A null bean or a null flag shows as unselected.
                    helper.getView(R.id.iv_select).isSelected= bean?.isSelected?:false
                    Glide.with(mContext).load(bean?.image_url)
                        .apply(RequestOptions().error(R.drawable.ic_emoji_placeholder).placeholder(R.drawable.ic_emoji_placeholder))
                        .into(helper.getImageView(R.id.iv_emoji))
                }
            }

        }
        findViewById<RecyclerView>(R.id.recycler_view).adapter=adapter
        // 查询最新表情
        requestEmojiOp(0)
    }

    // op：0 查询表情，1 删除选中的表情
    fun requestEmojiOp(op:Int) {
        when(op){
            0->{
                // 表情查询
                OkClientHelper.get(this, "user/emo/list", ImgEmojiData::class.java,object :ResultCallback{
                    @SuppressLint("SetTextI18n")
                    override fun onSuccess(obj: Any?) {
                        val imgEmoji=obj as ImgEmojiData
                        if (imgEmoji.code==200 && imgEmoji.data!=null){
                            // The first item is saved and put back, so the "add" tile survives
                            // when the list is replaced with the server data.
                            val addItem=emojiList.first()
                            emojiList.clear()
                            emojiList.add(addItem)
                            emojiList.addAll(imgEmoji.data)
                            adapter.notifyDataSetChanged()
                            // An empty server list leaves the label with no number. A list of 3
                            // shows the label followed by "(3)".
                            findViewById<TextView>(R.id.tv_emoji_count).text="添加的表情" + if(imgEmoji.data.isNullOrEmpty())"" else "(${imgEmoji.data.size})"
                            // The fresh list is written to the database, so the next visit starts
                            // with it.
                            DbDao.getInstance(applicationContext)?.saveAll(imgEmoji.data)
                        }
                    }
                    override fun onFailure(obj: Any?) {

                    }
                })

            }
            1->{
                // 表情删除
                findViewById<MultipleLayout>(R.id.multiple_layout).showLoading()
                // The ids are sent as one comma-joined string built by getSelectedIds.
                OkClientHelper.post(this, "user/emo/delete",FormBody.Builder().add("emo_ids",getSelectedIds()).build(),
                    BaseResData::class.java, object :ResultCallback{
                        override fun onFailure(obj: Any?) {
                            findViewById<MultipleLayout>(R.id.multiple_layout).showContent()
                        }

                        @SuppressLint("SetTextI18n")
                        override fun onSuccess(obj: Any?) {
                            val reply=obj as BaseResData
                            if (reply.code==200){
                                findViewById<GradientTextView>(R.id.tv_delete).text="删除"
                                findViewById<TextView>(R.id.tv_manage).text="完成"
                                // The deleted rows are the ones still flagged as selected when the
                                // response arrives.
                                val selectedList=emojiList.filter { it.isSelected }
                                emojiList.removeAll(selectedList)
                                adapter.notifyDataSetChanged()
                                // 本地删除并同步
                                DbDao.getInstance(applicationContext)?.deleteEmojiFromName(selectedList.map { it.id })
                                EventBus.getDefault().post(EmojiEvent("delete",
                                    selectedList.map { it.id }))
                                // The "add" tile is not counted. For example, a size of 4 shows
                                // "(3)", and a size of 1 shows no number.
                                findViewById<TextView>(R.id.tv_emoji_count).text="添加的表情" + if(emojiList.size==1)"" else "(${emojiList.size-1})"
                            }else{
                                // On a non-200 code the list and selection stay as they were. The
                                // loading view is cleared below in both cases.
                                showToast(reply.msg)
                            }
                            findViewById<MultipleLayout>(R.id.multiple_layout).showContent()
                        }

                    })
            }
            else->{}
        }
    }
    @SuppressLint("SetTextI18n")
    override fun initListener() {
        findViewById<RelativeLayout>(R.id.rl_back).setOnClickListener {
            finish()
        }
        findViewById<GradientTextView>(R.id.tv_delete).setOnClickListener {
            val selectedIds=getSelectedIds()
            // getSelectedIds returns an empty string when nothing is selected, so the request
            // never goes out empty.
            if (selectedIds.isEmpty()){
                showToast("请选择要删除的表情")
                return@setOnClickListener
            }
            // 二次确认
            GroupTransferDialog(this).setTitleAndSubTitle("表情删除后不可恢复，是否删除？","删除").setOnConfirmListener {
                requestEmojiOp(1)
            }.show()
        }
        findViewById<TextView>(R.id.tv_manage).setOnClickListener {
            // it is the manage view itself, so this flips its own selected state, which then
            // becomes manageMode.
            findViewById<TextView>(R.id.tv_manage).isSelected = !it.isSelected
            manageMode=findViewById<TextView>(R.id.tv_manage).isSelected
            // Rebinding every row shows or hides the select marks to match the new mode.
            adapter.notifyDataSetChanged()
            findViewById<TextView>(R.id.tv_manage).text = if(manageMode)"取消" else "管理"
            findViewById<GradientTextView>(R.id.tv_delete).visibility=if (manageMode) View.VISIBLE else View.GONE
            if (!manageMode){
                // Leaving manage mode clears every selection flag, so old picks don't carry over
                // into the next session.
                emojiList.forEach { it.isSelected=false }
            }
        }
        adapter.setOnItemClickListener { _, position ->
            if(emojiList[position].name=="add"){
                // 判断权限
                if (!manageMode){
                    // A result other than PERMISSION_GRANTED opens the system picker. A
                    // granted permission opens the in-app album, limited to one image with no
                    // video. Both use request code 255, which onActivityResult checks.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        FileStorage.openSystemAlbum(this, 255)
                    } else {
                        startActivityForResult<AlbumActivity>(255, "isFilterVideo" to true, "selectCount" to 1)
                    }
                }
            }else{
                if (manageMode){
                    emojiList[position].isSelected=!emojiList[position].isSelected
                    // The delete label shows how many are selected, for example two picks add
                    // "(2)" after it.
                    findViewById<GradientTextView>(R.id.tv_delete).text = "删除${getSelectedCountText()}"
                    adapter.notifyItemChanged(position)
                }else{
                    startActivity<ShowPicActivity>(
                        "path" to emojiList[position].image_url)
                }
            }
        }
    }
    /**
     * This is the last step of the upload chain. A null or empty URL only hides the loading view
     * and sends nothing, and the hide goes through runOnUiThread because this can be reached from
     * an upload callback.
     */
    private fun uploadEmoji(imageUrl:String?,width:Int,height:Int,deviceId:String) {
        if (imageUrl.isNullOrEmpty()) {
            runOnUiThread {
                findViewById<MultipleLayout>(R.id.multiple_layout).showContent()
            }
            return
        }
        val formBody = FormBody.Builder()
            .add("image_url", imageUrl)
            .add("width", "${width}")
            .add("height","$height")
            .add("device_id", deviceId)
            .build()
        OkClientHelper.post(this, "user/emo/create", formBody,SingletonEmojiData::class.java, object:ResultCallback{
            @SuppressLint("SetTextI18n")
            override fun onSuccess(obj: Any?) {
                val singleEmoji=obj as SingletonEmojiData
                if (singleEmoji.code==200){
                    // New emojis go in at index 1, right after the "add" tile, so they appear
                    // first among the emojis.
                    emojiList.add(1,singleEmoji.data)
                    adapter.notifyDataSetChanged()
                    showToast("已添加")
                    DbDao.getInstance(applicationContext)?.insert(singleEmoji.data)
                    // The event carries only the new id. Other screens learn about removals from
                    // the "delete" event in requestEmojiOp.
                    EventBus.getDefault().post(EmojiEvent("add", id = singleEmoji.data.id))
                    findViewById<TextView>(R.id.tv_emoji_count).text="添加的表情${if(emojiList.size==1)"" else "(" + (emojiList.size-1)})"
                }else{
                    showToast(singleEmoji.msg)
                }
                findViewById<MultipleLayout>(R.id.multiple_layout).showContent()
            }
            override fun onFailure(obj: Any?) {
                findViewById<MultipleLayout>(R.id.multiple_layout).showContent()
            }
        })
    }

    /**
     * This fetches storage credentials for the emoji scene and uploads the single file. Each
     * failure path, whether the credentials are null or the upload fails, hides the loading view
     * so the screen does not stay stuck.
     */
    private fun uploadWithBucket(filePath:String,width:Int,height:Int,deviceId:String){
        requestBucketCredentials(scene = OssScene.IM_EMO, sourcePath = filePath){bucket->
            if(bucket==null){
                runOnUiThread{
                    findViewById<MultipleLayout>(R.id.multiple_layout).showContent()
                }
                return@requestBucketCredentials
            }

            UploadTask(bucket, listOf(filePath), object : UploadCallback {

                override fun onFileUploaded(remoteUrl: String?, index: Int, saveUrl: String?) {
                    // The remote URL of the one uploaded file is passed on with the size and
                    // device id worked out before the upload.
                    uploadEmoji(remoteUrl,width,height, deviceId)
                }

                override fun onAllFinished() {
                }

                override fun onFileFailed() {
                    runOnUiThread {
                        findViewById<MultipleLayout>(R.id.multiple_layout).showContent()
                    }
                }

            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from the two picker launches, which share code 255, are handled.
        if (resultCode==Activity.RESULT_OK && requestCode==255){
            // 上传表情
            val uri=data?.data
            // The in-app album returns a PhotoData list under "data". The system picker returns
            // only a URI. That is how the two branches below tell them apart.
            val selectData=data?.getSerializableExtra("data") as ArrayList<PhotoData>?
            if (uri!=null && selectData==null){
                // 系统选择器返回的图片
                val type=contentResolver.getType(uri)
                val originPath=FileStorage.getPath(this,uri)
                // A URI whose MIME type does not contain "image" (any case) is ignored.
                if( type?.contains("image",true)==true){
                    // The device id is the user id and the file's MD5 joined by ":". It is sent as
                    // device_id and used as the duplicate key checked in the album branch below.
                    val deviceId="${App.userId}:${FileStorage.getFileMd5(File(originPath))}"
                    findViewById<MultipleLayout>(R.id.multiple_layout).showLoading()

                    val options= BitmapFactory.Options()
                    options.inJustDecodeBounds=true
                    //这是设置false表示要把整张图片读取出来，否则只读边缘设置为true就只读边缘，不读图片
                    BitmapFactory.decodeFile(originPath,options)
                    // With the bounds-only option set, decodeFile fills in outWidth and outHeight
                    // without loading any pixels, and these are sent as the emoji size.
                    uploadWithBucket(originPath,options.outWidth,options.outHeight,deviceId)
                }
            }else if (selectData!=null){
                // Only the first entry is used, since the album was opened with a select count of
                // 1.
                val data=selectData[0]
                // The compressed copy is preferred whenever one exists.
                val originPath=data.compressPath ?: data.path
                val deviceId="${App.userId}:${FileStorage.getFileMd5(File(originPath))}"
                val dao=DbDao.getInstance(applicationContext)
                // When the database is unavailable, the duplicate check is skipped and the upload
                // goes ahead.
                if (dao!=null && dao.containsEmoji(deviceId)){
                    showToast("表情已存在")
                }else{
                    findViewById<MultipleLayout>(R.id.multiple_layout).showLoading()
                    uploadWithBucket(originPath,data.width,data.height,deviceId)
                }
            }
        }
    }

    fun getSelectedIds():String{
        // For example, selected ids 5 and 9 give "5,9". The "add" tile is never selectable, so it
        // never appears here.
        return emojiList.filter { it.isSelected }.map { it.id }.joinToString(",")
    }

    fun getSelectedCountText():String{
        val selectCount=emojiList.filter { it.isSelected }.size
        // Zero selected gives an empty suffix, so the delete label shows no count.
        return if (selectCount==0) "" else "($selectCount)"
    }
}
