// Stand-in for ExoPlayer 2's ListenerSet: sends events to the listeners it holds until released.
package com.google.android.exoplayer2.util

import java.util.concurrent.CopyOnWriteArraySet

class ListenerSet<T> {
    private val listeners = CopyOnWriteArraySet<T>()
    private var released = false

    fun sendEvent(eventFlag: Int, event: (T) -> Unit) {
        if (!released) listeners.forEach(event)
    }

    fun release() {
        listeners.clear()
        released = true
    }
}
