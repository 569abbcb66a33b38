// Stand-in for the Fetch library's per-namespace module cache.
package com.tonyodev.fetch2.fetch

import android.os.Handler
import android.os.Looper
import com.tonyodev.fetch2.database.DatabaseManagerWrapper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import com.tonyodev.fetch2.provider.DownloadLookup
import com.tonyodev.fetch2.provider.GroupTracker
import com.tonyodev.fetch2.provider.NamespaceRegistry
import com.tonyodev.fetch2.DownloaderConfig
import com.tonyodev.fetch2core.TaskHandler

object ModuleCache {
    val lock = Any()
    val cache: MutableMap<String, CachedModules> = mutableMapOf()

    /** A handler on the main looper. */
    val mainHandler: Handler
        get() = Handler(Looper.getMainLooper())

    class Modules(
        val config: DownloaderConfig,
        val taskHandler: TaskHandler,
        val databaseWrapper: DatabaseManagerWrapper,
        val downloadLookup: DownloadLookup,
        val groupTracker: GroupTracker,
        val uiHandler: Handler,
        val registry: NamespaceRegistry,
        val listenerHub: ListenerHub
    ) {
        /** Runs the transfers, one at a time, off the task thread. */
        val downloadHandler: ExecutorService = Executors.newSingleThreadExecutor { task ->
            Thread(task, config.namespace + "-download").apply { isDaemon = true }
        }
        val monitor = Any()
    }

    class CachedModules(
        val taskHandler: TaskHandler,
        val databaseWrapper: DatabaseManagerWrapper,
        val downloadLookup: DownloadLookup,
        val groupTracker: GroupTracker,
        val uiHandler: Handler,
        val registry: NamespaceRegistry,
        val listenerHub: ListenerHub,
        val monitor: Any
    )
}

/** Stand-in for the Fetch library's namespace settings: a plain holder. */
class NamespaceSettings(val namespace: String)
