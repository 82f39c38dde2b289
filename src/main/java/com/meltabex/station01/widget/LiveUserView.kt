package com.meltabex.station01.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.R
import com.meltabex.station01.entity.live.LiveListData.LiveBean
import com.meltabex.station01.entity.live.TVUser

/** One anchor of a match row's anchor strip ([match]): the face and the nickname; "暂无主播" when the match has none. */
@SuppressLint("ViewConstructor")
class LiveUserView(context: Context, anchor: TVUser?, match: LiveBean) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // 36 dp converted to px by density, e.g. 36 * 3.0 = 108 px on a 3x screen.
        val size = (36 * resources.displayMetrics.density).toInt()
        val face = ImageView(context)
        addView(face, LayoutParams(size, size))
        addView(TextView(context).apply {
            textSize = 11f
            setSingleLine()
            text = anchor?.nickname ?: "暂无主播"
        })
        // With no anchor Glide gets a null model, and the default avatar placeholder stands as the
        // face.
        Glide.with(context).load(anchor?.face).apply(RequestOptions().placeholder(R.drawable.ic_avatar_default).circleCrop()).into(face)
    }
}
