package com.meltabex.station01.base.adapter

import android.content.Context
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseListAdapter
import com.meltabex.station01.R

/** A list adapter of match rows (layout item_follow_match, with its follow button). */
abstract class BannerAdapter<T>(context: Context, list: MutableList<T>) :
    BaseListAdapter<T, BannerViewHolder>(context, R.layout.item_follow_match, list)
