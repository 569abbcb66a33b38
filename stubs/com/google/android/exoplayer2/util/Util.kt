// Stand-in for ExoPlayer 2's Util: the SDK level and a null-safe equality.
package com.google.android.exoplayer2.util

import android.os.Build

object Util {
    @JvmField
    val SDK_INT: Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun areEqual(o1: Any?, o2: Any?): Boolean = o1 == o2
}
