// Stand-in for the Fetch library's listener coordinator: calls the registered listeners on the main thread.
package com.tonyodev.fetch2.fetch

import android.os.Handler
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.provider.DownloadLookup
import com.tonyodev.fetch2.provider.GroupTracker

class ListenerHub(
    val namespace: String,
    val groupTracker: GroupTracker,
    val downloadLookup: DownloadLookup,
    val uiHandler: Handler
) {
    private val listeners = LinkedHashSet<FetchListener>()

    fun add(listener: FetchListener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun remove(listener: FetchListener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    /** Posts the event to every listener registered now. */
    fun notify(event: FetchListener.() -> Unit) {
        val targets = synchronized(listeners) { listeners.toList() }
        ModuleCache.mainHandler.post { targets.forEach { it.event() } }
    }
}
