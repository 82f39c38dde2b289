/*
 * Draws an activity's view tree into one bitmap and saves it as a PNG so that tests can keep a
 * picture of a screen. If a dialog is given, the screen is dimmed and the dialog's window is laid
 * out and drawn centred on top. The file goes into the directory named by the screenshots.dir
 * system property, falling back to target/screenshots.
 */
package com.meltabex.station01

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import java.io.File
import java.io.FileOutputStream

/** Draws an activity (and a dialog over it, if any) and writes target/screenshots/<name>.png. */
object Screenshots {
    fun save(activity: Activity, name: String, dialog: Dialog? = null): File {
        val root = activity.window.decorView.rootView
        // Bitmap.createBitmap throws on a zero width or height, so an activity that has not been
        // laid out fails here with its size in the message.
        require(root.width > 0 && root.height > 0) { "root view not laid out: ${root.width}x${root.height}" }
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        dialog?.window?.decorView?.let { decor ->
            canvas.drawColor(Color.argb(128, 0, 0, 0))
            // The dialog's decor view gets its size by measuring against the screen's bounds, then
            // its own layout pass, because it is never attached to the drawn tree.
            decor.measure(
                View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.AT_MOST)
            )
            decor.layout(0, 0, decor.measuredWidth, decor.measuredHeight)
            canvas.save()
            // This centres the dialog: a 1080 px wide root with a 900 px wide decor moves it 90 px
            // to the right.
            canvas.translate((root.width - decor.width) / 2f, (root.height - decor.height) / 2f)
            decor.draw(canvas)
            canvas.restore()
        }
        val dir = File(System.getProperty("screenshots.dir") ?: "target/screenshots").apply { mkdirs() }
        val f = File(dir, "$name.png")
        // PNG is lossless, so the quality of 100 has no effect; use closes the stream even when
        // compress fails, and an existing file of the same name is overwritten.
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }
}
