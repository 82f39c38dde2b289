package com.meltabex.station01.store

/** The account on this device: [reset] forgets the signed-in one (the next commit stores none). */
object AccountStore {
    @JvmStatic
    fun reset() {
        SessionStore.token = null
        SessionStore.user = null
    }
}
