/*
 * Captures a photo or a video and returns its file. initView offers the choice, and capture
 * records the type, makes the target file and starts the camera. onActivityResult returns the path
 * and type only if the file now has content, then closes.
 */
package com.meltabex.station01.module.other

import android.content.Intent
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.meltabex.station01.core.BaseAct
import lib.common.util.file.FileStorage
import java.io.File

/** Takes a picture or a video with the device's camera app and hands its file back: "path", and "type" 1 = image, 2 = video. */
class RecordMediaActivity : BaseAct() {
    private var file: File? = null
    private var type = 1

    override fun getLayoutId() = 0

    override fun initView() {
        // which is 0 or 1, so the type is 1 for a photo and 2 for a video.
        AlertDialog.Builder(this).setItems(arrayOf("拍照", "录像")) { _, which -> capture(which + 1) }
            .setOnCancelListener { finish() }.show()
    }

    private fun capture(type: Int) {
        this.type = type
        if (type == 1) {
            file = FileStorage.createImageFile(this).also { FileStorage.startCamera(this, type, it) }
            return
        }
        // The video goes to a new temp file in the cache; the camera writes through a FileProvider
        // URI that it is given write access to.
        val video = File.createTempFile("video_", ".mp4", cacheDir)
        file = video
        // The type doubles as the request code.
        startActivityForResult(Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "$packageName.fileprovider", video))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), type)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val taken = file
        // A file that is still empty means nothing was saved, so no result is set and the caller
        // gets the default cancel.
        if (resultCode == RESULT_OK && taken != null && taken.length() > 0) {
            setResult(RESULT_OK, Intent().putExtra("path", taken.path).putExtra("type", type))
        }
        finish()
    }
}
