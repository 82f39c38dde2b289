/*
 * Pairs a key string with a path string; both are read-only.
 */
package com.meltabex.station01.entity

data class UpFileInfo(val key: String, val path: String)
