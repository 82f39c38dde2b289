package com.meltabex.station01.module.ballInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Waits briefly, then runs the task on the main thread
internal suspend inline fun CoroutineScope.delayTask(crossinline task:()->Unit){
    // Suspends the caller for 200 ms. The launch then returns at once, and task runs later on Main as
    // a child of this scope, so cancelling the scope drops it.
    delay(200)
    launch (Dispatchers.Main){
        task.invoke()
    }
}
