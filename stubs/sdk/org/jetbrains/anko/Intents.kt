/*
 * Stand-in for Anko (org.jetbrains.anko:anko-commons), which no registry here serves: the
 * startActivity and startActivityForResult extensions the app calls, written from those calls.
 */
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(this, T::class.java, params)

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivityForResult(this, T::class.java, requestCode, params)

inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): android.content.Intent =
    AnkoInternals.createIntent(this, T::class.java, params)
