// Stand-in for the Fetch library's per-namespace module cache.
package engine

import android.os.Handler
import android.os.Looper
import database.DatabaseManagerWrapper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import provider.DownloadLookup
import provider.GroupTracker
import registry.NamespaceRegistry
import settings.DownloaderConfig
import support.TaskHandler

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
