/*
 * Stand-in for Anko (org.jetbrains.anko:anko-commons), which no registry here serves: running a
 * block on the main thread, as the app calls it.
 */
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.getMainLooper() == Looper.myLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}
