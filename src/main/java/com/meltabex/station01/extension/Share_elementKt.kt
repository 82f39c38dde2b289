/*
 * Keeps one lazily created, mutable list of LiveDetailsBean items shared by callers.
 */
package com.meltabex.station01.extension

import com.meltabex.station01.entity.LiveDetailsBean

val shareElements by lazy { mutableListOf<LiveDetailsBean>() }
