package com.meltabex.station01.module.ballInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// After a pause, resets the tip scroll on the main thread and restarts the loop
internal suspend inline fun CoroutineScope.scrollTipAfterDelay(frag: ChatRoomFrag){
    delay(2000)
    launch (Dispatchers.Main){
        frag.scrollTipTo()
    }
    // Runs right after the reset is queued, not after it finishes on Main.
    frag.startTipLoop()
}
