package com.meltabex.station01.core.adapter

/**
 * The load-more row of a list adapter: READY shows it and asks for the next page when it comes into
 * view (then LOADING until the screen sets the state again); EMPTY (nothing more) and GONE hide it.
 */
enum class ELoadState { READY, LOADING, EMPTY, GONE }
