package com.meltabex.station01.module.chat

import androidx.exifinterface.media.ExifInterface

/** The rotation (0, 90, 180, 270) the image file's EXIF orientation asks for; 0 when it has none or cannot be read. */
fun getImageRotation(path: String): Int = try {
    when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
} catch (e: Exception) {
    0
}
