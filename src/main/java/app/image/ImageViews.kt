package app.image

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.R
import com.meltabex.station01.util.ImageUrls

/** Loads the picture at [url] (a stored path or a URL) cropped to this view with corners of [radius] dp. */
fun ImageView.loadRound(url: String?, radius: Float) {
    val px = (radius * resources.displayMetrics.density).toInt().coerceAtLeast(1)
    Glide.with(this).load(ImageUrls.toUrl(url))
        .apply(RequestOptions().transform(CenterCrop(), RoundedCorners(px)).placeholder(R.drawable.placeholder))
        .into(this)
}
