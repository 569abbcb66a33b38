// Stand-in for ExoPlayer 2's C: the unset-time constant and the ms/us conversions.
package com.google.android.exoplayer2

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1

    @JvmStatic
    fun msToUs(timeMs: Long): Long = if (timeMs == TIME_UNSET) TIME_UNSET else timeMs * 1000

    @JvmStatic
    fun usToMs(timeUs: Long): Long = if (timeUs == TIME_UNSET) TIME_UNSET else timeUs / 1000
}
