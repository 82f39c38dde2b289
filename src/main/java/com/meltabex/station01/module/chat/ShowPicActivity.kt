/*
 * Shows chat images full screen in a ViewPager, built from the single "path" intent extra. A
 * swipe-back gesture fades the black background and shrinks the content as the user drags.
 * PicPagerAdapter inflates one page per entry in imageList. GIFs load straight into a PhotoView;
 * other images are first fetched as a file, measured by their header bounds, and then shown either
 * in the PhotoView or in a tiling SubsamplingScaleImageView. A tap closes the activity, and a long
 * press opens ImageOptionDialog, whose save action passes storage permission checks before
 * saveImage downloads the picture.
 */
package com.meltabex.station01.module.chat

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.meltabex.station01.R.anim as Anims
import com.meltabex.station01.R.color as Colors
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes
import com.meltabex.station01.R.drawable as Drawables
import com.client.app.dialog.ImageOptionDialog
import com.meltabex.station01.util.ImageUrls
import lib.common.util.file.FileStorage
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.ImageViewState
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.chrisbanes.photoview.PhotoView
import com.gw.swipeback.SwipeBackLayout
import com.meltabex.station01.core.BaseNormalActivity
import com.meltabex.station01.extension.downloadPic
import com.meltabex.station01.extension.ensureAllFilesAccess
import java.io.File

class ShowPicActivity : BaseNormalActivity() {
    /**
     * Holds the paths the pager shows; only initView adds to it, so it has zero or one entries.
     */
    private val imageList: ArrayList<String> by lazy {
        arrayListOf()
    }

    override val layoutId: Int
        get() = LayoutRes.activityShowPic

    override fun initView() {
        // The translucent navigation flag lets the image area run under the navigation bar, and
        // the bar colour is then set explicitly.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window.navigationBarColor =
            ContextCompat.getColor(this, Colors.navigationBar)

        // A missing "path" extra leaves imageList empty, so the pager shows no pages.
        val path = intent.getStringExtra("path")
        path?.let { imageList.add(it) }
        // The adapter is set only after imageList is filled, because getCount reads the list's
        // current size.
        findViewById<ViewPager>(Ids.viewPager).adapter = PicPagerAdapter()

    }

    override fun initEvent() {
        // The first override scales and fades the screen by swipeBackFraction; the second closes
        // the activity once isEnd is true.
        findViewById<SwipeBackLayout>(Ids.swipeBackLayout).setSwipeBackListener(object :
            SwipeBackLayout.OnSwipeBackListener {
            override fun onViewPositionChanged(view: View, swipeBackFraction: Float, swipeBackFactor: Float) {
                // factor falls from 1 toward 0 as the fraction grows. For example, a fraction of
                // 0.5 gives factor 0.5, alpha 127 (127.5 truncated) and scale 0.5, while 0.75
                // gives factor 0.25 and alpha 63, with the scale clamped up to 0.3.
                val factor = 1 - swipeBackFraction
                val alpha = (factor * 255).toInt()
                var scale = factor
                if (scale < 0.3f) scale = 0.3f
                // Any exception while scaling the content frame is ignored, so the background fade
                // below still runs.
                try {
                    findViewById<FrameLayout>(Ids.contentFrame).scaleX = scale
                    findViewById<FrameLayout>(Ids.contentFrame).scaleY = scale
                } catch (ignore: Exception) {
                }

                findViewById<SwipeBackLayout>(Ids.swipeBackLayout).setBackgroundColor(Color.argb(alpha, 0, 0, 0))
            }

            override fun onViewSwipeFinished(view: View, isEnd: Boolean) {
                if (isEnd) {
                    // This goes through the overridden finish, so the custom exit transition also
                    // plays after a swipe.
                    finish()
                }
            }
        })
    }

    override fun initSwipeBackMode() {
        findViewById<SwipeBackLayout>(Ids.swipeBackLayout).setDirectionMode(SwipeBackLayout.FROM_TOP)
    }

    /**
     * Stops without downloading if the storage write permission is missing (it only requests it)
     * or if ensureAllFilesAccess returns false, so the user has to save again after granting.
     * Otherwise the path is turned into a URL by ImageUrls.toUrl, and downloadPic's message is
     * shown as a toast.
     */
    private fun saveImage(path: String) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                4081
            )
            return
        }
        if (!ensureAllFilesAccess()) return

        val imgUrl = ImageUrls.toUrl(path)
        downloadPic(imgUrl) {
            showToast(it)
        }
    }

    override fun finish() {
        // Passing 0 as the enter animation means no enter animation, with Anims.exitAnim used for
        // the closing screen.
        super.finish()
        overridePendingTransition(0, Anims.exitAnim)
    }

    /**
     * Each page is a freshly inflated layout, and that view itself is the key returned by
     * instantiateItem, which isViewFromObject and destroyItem rely on.
     */
    inner class PicPagerAdapter : PagerAdapter() {
        override fun getCount(): Int {
            return imageList.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val layout = View.inflate(this@ShowPicActivity, LayoutRes.itemShowPic, null)
            val loading = layout.findViewById<ProgressBar>(Ids.progressBar)
            val scaleImageView = layout.findViewById<SubsamplingScaleImageView>(Ids.scaleImageView)
            // The tiled view follows the EXIF orientation stored in the file.
            scaleImageView.orientation = SubsamplingScaleImageView.ORIENTATION_USE_EXIF
            scaleImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM)
            val photoView = layout.findViewById<PhotoView>(Ids.photoView)
            photoView.scaleType = ImageView.ScaleType.FIT_CENTER
            val path = imageList[position]
            // The query string is dropped before the extension check and URL building; for example
            // "a/b.gif?w=100" becomes "a/b.gif" and takes the GIF branch. shortPath is also the
            // path later used for saving.
            var shortPath = if (path.contains("?"))
                imageList[position].substring(0, imageList[position].indexOf("?"))
            else
                imageList[position]
            if (shortPath.endsWith(".gif")) {
                // GIFs go straight to the PhotoView. The listener only hides the spinner and
                // returns false, so Glide still delivers the result or error to the target.
                Glide.with(this@ShowPicActivity)
                    .applyDefaultRequestOptions(RequestOptions().placeholder(0))
                    .load(ImageUrls.toUrl(shortPath))
                    .listener(object : RequestListener<Drawable> {
                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            loading.visibility = View.GONE
                            return false
                        }

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            loading.visibility = View.GONE
                            return false
                        }

                    })
                    .into(photoView)
            } else {
                // Other images are fetched as a File, so their dimensions can be read before
                // choosing which view shows them.
                Glide.with(this@ShowPicActivity)
                    .applyDefaultRequestOptions(RequestOptions())
                    .downloadOnly()
                    .load(ImageUrls.toUrl(shortPath))
                    .listener(object : RequestListener<File> {
                        override fun onResourceReady(
                            resource: File?,
                            model: Any?,
                            target: Target<File>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            loading.visibility = View.GONE
                            // inJustDecodeBounds reads only the header, filling outWidth and
                            // outHeight without allocating pixels. An undecodable file leaves them
                            // at -1, which gives negative ratios and takes the PhotoView branch.
                            val options = BitmapFactory.Options()
                            options.inJustDecodeBounds = true
                            BitmapFactory.decodeFile(resource?.absolutePath, options)
                            val imageWidth = 1f * options.outWidth
                            val imageHeight = 1f * options.outHeight

                            val screenWidth =
                                FileStorage.getScreenWidth(this@ShowPicActivity)
                            val screenHeight =
                                FileStorage.getScreenHeight(this@ShowPicActivity)

                            // Images under twice the screen size go to the PhotoView, larger ones are tiled
                            if (imageWidth / screenWidth < 2 && imageHeight / screenHeight < 2) {
                                scaleImageView.visibility = View.GONE
                                photoView.visibility = View.VISIBLE
                                // The already downloaded file is loaded again through Glide into
                                // the PhotoView.
                                Glide.with(this@ShowPicActivity)
                                    .applyDefaultRequestOptions(RequestOptions().override(Int.MIN_VALUE))
                                    .asBitmap()
                                    .apply(RequestOptions().error(Drawables.placeholder).placeholder(Drawables.placeholder))
                                    .load(resource).into(photoView)
                            } else {
                                scaleImageView.visibility = View.VISIBLE
                                photoView.visibility = View.GONE
                                // Tiling decodes the large image in regions. The initial state
                                // passes scale 0, a zero centre point and the rotation that
                                // getImageRotation returns for the file.
                                scaleImageView.setImage(
                                    ImageSource.uri(resource!!.absolutePath).tiling(true),
                                    ImageViewState(
                                        0F,
                                        PointF(),
                                        getImageRotation(resource.absolutePath)
                                    )
                                )

                            }

                            return false
                        }

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<File>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            loading.visibility = View.GONE
                            return false
                        }
                    })
                    .preload()
            }

            // The page is attached to the container before its listeners are set, and the returned
            // layout is the key matched in isViewFromObject.
            container.addView(layout)
            photoView.setOnClickListener { finishOnClick(this@ShowPicActivity, it) }
            scaleImageView.setOnClickListener { finishOnTap(this@ShowPicActivity, it) }
            // Both long-press helpers return true, consuming the event, so the click that closes
            // the activity does not also fire.
            photoView.setOnLongClickListener {
                onPhotoLongPress(this@ShowPicActivity, shortPath, it)
            }
            scaleImageView.setOnLongClickListener {
                onLargeLongPress(this@ShowPicActivity, shortPath, it)
            }
            return layout
        }

        private fun finishOnClick(activity: ShowPicActivity, v: View) {
            activity.finish()
        }

        private fun finishOnTap(activity: ShowPicActivity, view: View) {
            activity.finish()
        }

        private fun onPhotoLongPress(
            activity: ShowPicActivity,
            shortPath: String,
            view: View
        ): Boolean {
            // The dialog's save action passes shortPath, without its query string, on to the
            // permission check.
            ImageOptionDialog(activity).setOnSaveListener {
                saveAfterConfirm(activity, shortPath, it)
            }.show()
            return true
        }

        private fun saveAfterConfirm(activity: ShowPicActivity, shortPath: String, v: View) {
            // When the permission is missing, only a request with code 0 is made and nothing is
            // saved; otherwise saveImage runs, which repeats its own permission and all-files
            // checks.
            if (activity.lacksPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    0
                )
            } else {
                activity.saveImage(shortPath)
            }
        }

        private fun onLargeLongPress(
            activity: ShowPicActivity,
            shortPath: String,
            view: View
        ): Boolean {
            ImageOptionDialog(activity).setOnSaveListener {
                saveAfterConfirmLarge(activity, shortPath, it)
            }.show()
            return true
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // Pages are matched by the identity of their inflated layout.
            return view == `object`
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            super.destroyItem(container, position, `object`)
            // The page's view is removed from the pager container when the pager destroys that
            // item.
            container.removeView(`object` as View)
        }

        private fun saveAfterConfirmLarge(
            activity: ShowPicActivity,
            shortPath: String,
            v: View
        ) {
            // Same check as saveAfterConfirm, reached from the tiled view's long press.
            if (activity.lacksPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    0
                )
            } else {
                activity.saveImage(shortPath)
            }
        }
    }
}
