/*
 * Pairs a fixed date string with a title that can be reassigned.
 */
package com.meltabex.station01.entity

data class ScheduleDateBean(val date: String, var title: String)
