/*
 * Lets the user write feedback, attach up to three picked images and send them to the "feedback"
 * endpoint along with a local log file. The image list is backed by mData, where an empty string
 * marks the trailing "add" slot. Picking into that slot inserts an image before it, and tapping a
 * filled slot replaces that image through selectedPosition. A submit click runs uploadImages,
 * which asks requestBucketCredentials for a bucket and hands the files to UploadTask; its
 * onAllFinished then calls submitFeedback with the collected URLs. The TransLayout shows loading
 * from the submit click until a failure or the server's answer.
 */
package com.meltabex.station01.module.user

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONArray
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.core.SuperActivity
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.OssScene
import com.meltabex.station01.module.chat.requestBucketCredentials
import com.meltabex.station01.net.OkClientHelper
import lib.common.util.file.FileStorage
import app.main.core.R
import com.meltabex.station01.config.AppContext
import com.meltabex.station01.upload.ResponseUtil
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import app.sport.core.util.AppLogger
import app.upload.ResultCallback
import app.upload.UploadCallback
import app.upload.UploadTask
import okhttp3.FormBody
import java.io.File

/**
 * 问题反馈
 */
class FeedbackActivity : SuperActivity() {

    /**
     * Image paths shown in the list, where "" is the add slot. Because of the trimming in
     * onActivityResult it never keeps more than three entries.
     */
    private val mData: ArrayList<String> by lazy { ArrayList() }
    /**
     * Index of the filled slot whose replacement pick is pending. It stays -1 until a filled slot
     * is tapped and is never reset afterwards.
     */
    private var selectedPosition = -1
    private lateinit var adapter: BaseItemAdapter<String>

    // SuperActivity.onCreate sets this layout, then runs initLayoutManager, initAdapter and
    // bindListeners in that order: the adapter is created before bindListeners uses it.
    override fun contentLayout() = R.layout.activity_feedback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.navBar)
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled picker leaves the list unchanged. Request
     * codes 0 and 1 match the ones passed to pickImage in bindListeners.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                val uri = data?.data!!
                // If the URI cannot be turned into a path, the pick is ignored.
                val path = FileStorage.getPathFromUri(uri, this)
                if (path != null) {
                    // Inserts before the trailing add slot. Example: [""] becomes ["a",""], and
                    // after three picks the list is ["a","b","c",""] with size 4, so the next step
                    // drops the slot and leaves ["a","b","c"].
                    mData.add(mData.size - 1, path)
                    if (mData.size == 4) {
                        mData.removeAt(mData.size - 1)
                    }
                    adapter.notifyDataSetChanged()
                }
            } else if (requestCode == 1) {
                val uri = data?.data!!
                val path = FileStorage.getPathFromUri(uri, this)
                // Needs selectedPosition to have been set by the item click on a filled slot;
                // otherwise the result is dropped.
                if (path != null && selectedPosition != -1) {
                    mData[selectedPosition] = path
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Reads the content and contact fields at send time, not at click time. imgs is the JSON array
     * string of uploaded URLs built in uploadImages.
     */
    private fun submitFeedback(imgs: String) {
        OkClientHelper.post(
            this,
            "feedback",
            FormBody.Builder()
                .add(
                    "content",
                    findViewById<EditText>(R.id.etContent).text.toString().trim())
                .add(
                    "contact",
                    findViewById<EditText>(R.id.etContact).text.toString().trim())
                .add("imgs", imgs)
                .build(),
            BaseResData::class.java,
            object : ResultCallback {
                // Hides the loading view and shows the error message, leaving the form as it was
                // so the user can submit again.
                override fun onFailure(error: Any?) {
                    findViewById<TransLayout>(R.id.transLayout).showContent()
                    showMessage(ResponseUtil.getMessage(error))
                }

                @SuppressLint("NotifyDataSetChanged")
                override fun onSuccess(data: Any?) {
                    val resData = data as BaseResData
                    findViewById<TransLayout>(R.id.transLayout).showContent()
                    // Only code 200 counts as success. Any other code shows the server's msg and
                    // keeps the form filled in.
                    if (resData.code == 200) {
                        findViewById<EditText>(R.id.etContact).setText("")
                        findViewById<EditText>(R.id.etContent).setText("")
                        // Resets the list to the single add slot before the screen closes.
                        mData.clear()
                        mData.add("")
                        adapter.notifyDataSetChanged()
                        try {
                            // Removes the log file that was uploaded, so the next feedback will
                            // not send it again. Any exception from the delete is swallowed so the
                            // success path still finishes.
                            File(applicationContext.filesDir, "sports1.log").delete()
                        } catch (ignored: Exception) {
                        }
                        showMessage("您的反馈我们已经收到")
                        finish()
                    } else {
                        showMessage(resData.msg)
                    }
                }
            })
    }

    override fun initAdapter() {
        // Asks for storage write permission when it is not granted. The list is still built
        // straight away without waiting for the answer.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                4081
            )
        }
        // Seeds the list with the add slot, so the adapter starts with one tappable item.
        mData.add("")
        adapter = object : BaseItemAdapter<String>(
            this,
            R.layout.item_image,
            mData
        ) {
            // Five thumbnails share the screen width minus 70dp of margins
            private val ITEM_IMAGE_SIZE =
                ((FileStorage.getScreenWidth(this@FeedbackActivity) - FileStorage
                    .dp2px(this@FeedbackActivity, 70f)) / 5f + 0.5f).toInt()
            override fun convert(holder: BannerViewHolder?, item: String?) {
                // Takes the position from the item view's tag, so a tag that is not an Int throws
                // here.
                val position = holder!!.itemView.tag as Int
                val params = RelativeLayout.LayoutParams(ITEM_IMAGE_SIZE, ITEM_IMAGE_SIZE)
                // The first item gets a 15dp left margin and later items get 10dp, which spaces
                // the squares out in the horizontal row.
                when (position) {
                    0 -> {
                        params.setMargins(
                            FileStorage.dp2px(this@FeedbackActivity, 15f).toInt(),
                            0,
                            0,
                            0
                        )
                    }
                    4 -> {
                        params.setMargins(
                            FileStorage.dp2px(this@FeedbackActivity, 10f).toInt(),
                            0,
                            FileStorage.dp2px(this@FeedbackActivity, 15f).toInt(),
                            0
                        )
                    }
                    else -> {
                        params.setMargins(
                            FileStorage.dp2px(this@FeedbackActivity, 10f).toInt(),
                            0,
                            0,
                            0
                        )
                    }
                }
                // Every item is a square of ITEM_IMAGE_SIZE pixels on each side.
                holder.getView(R.id.ivImage).layoutParams = params
                val options = RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.placeholder)
                // Loads the path into the square with centerCrop, and the placeholder drawable
                // shows while loading.
                Glide.with(this@FeedbackActivity)
                    .load(item!!)
                    .apply(options)
                    .into(holder.getImageView(R.id.ivImage))
            }
        }
        findViewById<RecyclerView>(R.id.rvImages).adapter = adapter
    }

    override fun bindListeners() {
        findViewById<RelativeLayout>(R.id.rlBack).setOnClickListener {
            finish()
        }
        // An empty entry is the add slot, so it picks with code 0 to append. A filled entry
        // records its index and picks with code 1 to replace it.
        adapter.setOnItemClickListener { v: View?, position: Int ->
            if (TextUtils.isEmpty(mData[position])) {
                FileStorage.pickImage(this@FeedbackActivity, 0)
            } else {
                selectedPosition = position
                FileStorage.pickImage(this@FeedbackActivity, 1)
            }
        }
        // Only the content field is required; contact may be left empty.
        findViewById<TextView>(R.id.tvSubmit).setOnClickListener { v: View? ->
            if (FileStorage.isEmptyInput(findViewById(R.id.etContent), 0)) {
                showMessage("请输入您的建议")
                return@setOnClickListener
            }
            uploadImages()
        }
    }

    override fun initLayoutManager() {
        // Horizontal list, so the thumbnails sit in one row.
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        val rvImages = findViewById<RecyclerView>(R.id.rvImages)
        rvImages.layoutManager = linearLayoutManager
    }

    private fun uploadImages() {
        // The loading view stays until credentials fail, an upload fails or the submit request
        // answers.
        findViewById<TransLayout>(R.id.transLayout).showLoading()
        // Collects the uploaded files' URLs in callback order; it is sent as a JSON string once all
        // uploads finish.
        val array = JSONArray()
        // The log file name passed as sourcePath is the same one collected below and deleted after
        // a successful submit.
        requestBucketCredentials(
            scene = OssScene.FEEDBACK,
            sourcePath = "sports1.log"
        ) { bucket ->
            if (bucket == null) {
                // With no bucket, loading is hidden and nothing is sent or shown to the user.
                findViewById<TransLayout>(R.id.transLayout).showContent()
                return@requestBucketCredentials
            }
            // Selected images plus the local log file when there is one (the feedback goes out
            // without it)
            val localData = (mData.filter { it.isNotEmpty() } +
                    listOfNotNull(File(AppContext.get().filesDir, "sports1.log").takeIf { it.exists() }?.absolutePath)).toMutableList()
            val callback = object : UploadCallback {
                override fun onFileUploaded(url: String?, index: Int, saveUrl: String?) {
                    // index is only logged here; it is not used to place the URL in the array.
                    AppLogger.log("Mozator", "$index $url")
                    array.add(url)
                }

                override fun onFileFailed() {
                    // Switches to the main thread before touching the view, and shows no message.
                    runOnUiThread {
                        findViewById<TransLayout>(R.id.transLayout).showContent()
                    }
                }

                override fun onAllFinished() {
                    // Sends the feedback with every URL collected so far as a JSON array string.
                    submitFeedback(array.toJSONString())
                }
            }
            // The task gets the bucket, the path list and the callback. Nothing in this class
            // keeps a reference to it.
            UploadTask(bucket, localData, callback)
        }
    }

    companion object
}
