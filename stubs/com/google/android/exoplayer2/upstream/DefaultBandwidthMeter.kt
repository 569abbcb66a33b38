// Stand-in for ExoPlayer 2's DefaultBandwidthMeter: keeps the listeners told of bandwidth samples;
// it measures nothing.
package com.google.android.exoplayer2.upstream

import java.util.concurrent.CopyOnWriteArraySet

class DefaultBandwidthMeter {
    val eventListeners = CopyOnWriteArraySet<Any>()

    fun removeEventListener(eventListener: Any) {
        eventListeners.remove(eventListener)
    }
}
