/*
 * Pairs a date string with a day string, both read-only.
 */
package com.meltabex.station01.entity.score

data class ScoreDate(val date: String, val day: String)
