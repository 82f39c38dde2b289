// Stands in for the TV-casting SDK's result callback, as the live room's cast wrapper reports it.
package com.meltabex.station01.cast.device

/** The TV plays what was sent (onSuccess) or could not take it (onFail). */
interface ScreenCastCallback {
    fun onFail()
    fun onSuccess()
}
