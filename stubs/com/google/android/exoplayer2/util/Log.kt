// Stand-in for ExoPlayer 2's Log: `a(message, throwable)` (its error log) writes to the Android log.
package com.google.android.exoplayer2.util

object Log {
    @JvmStatic
    fun a(message: String, throwable: Throwable?) {
        android.util.Log.e("ExoPlayer", message, throwable)
    }
}
