package com.meltabex.station01.entity

/** The signed-in user's rights in a group chat: an owner or admin may delete others' messages. */
class AdminBean(private val admin: Boolean) {
    fun isAdmin() = admin
}
