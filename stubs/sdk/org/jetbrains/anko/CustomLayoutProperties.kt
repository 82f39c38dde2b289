/*
 * Stand-in for Anko (org.jetbrains.anko:anko-commons), which no registry here serves: the layout
 * parameter properties the app sets, written from those calls.
 */
package org.jetbrains.anko

import android.view.ViewGroup

/** Left and right margin at once; write-only, as in Anko. */
var ViewGroup.MarginLayoutParams.horizontalMargin: Int
    @Deprecated("write-only", level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException("write-only")
    set(value) {
        leftMargin = value
        rightMargin = value
    }
