// Stand-in for ExoPlayer 2's Assertions: state checks that throw IllegalStateException.
package com.google.android.exoplayer2.util

object Assertions {
    @JvmStatic
    fun checkState(expression: Boolean) {
        if (!expression) throw IllegalStateException()
    }

    @JvmStatic
    fun <T> checkStateNotNull(reference: T?): T = reference ?: throw IllegalStateException()
}
