// Stand-in for ExoPlayer 2's ShuffleOrder: only the length of the (never shuffled) playlist order.
package com.google.android.exoplayer2.source

class ShuffleOrder(val length: Int) {
    /** The order with insertionCount more entries (decompiled name). */
    fun f(insertionCount: Int): ShuffleOrder = ShuffleOrder(length + insertionCount)
}
