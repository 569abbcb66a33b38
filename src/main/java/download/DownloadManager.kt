/*
 * Creates one process-wide download client and queues video, image and audio downloads on it.
 * Construction builds the client through createDownload, which reuses the components cached under
 * the InstaDownload namespace or builds and caches a new set, then counts one more user of the
 * shared task handler. enqueue derives a unique file name per media type, builds a tagged request
 * and posts an EnqueueTask to the client's task handler. deleteDownload posts a DeleteTask the
 * same way, while cancelDownload calls the client directly.
 */
package download

import android.content.Context
import app.download.DownloadPaths
import app.helpers.AppUtils
import app.recent.ProgressListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.database.DatabaseManager
import com.tonyodev.fetch2.database.DatabaseManagerWrapper
import com.tonyodev.fetch2.util.DownloadDefaults
import com.tonyodev.fetch2.fetch.DeleteTask
import com.tonyodev.fetch2.fetch.DownloadClient
import com.tonyodev.fetch2.fetch.EnqueueCallback
import com.tonyodev.fetch2.fetch.EnqueueTask
import com.tonyodev.fetch2.fetch.ListenerHub
import com.tonyodev.fetch2.fetch.ModuleCache
import com.tonyodev.fetch2.fetch.NamespaceSettings
import com.tonyodev.fetch2.fetch.NoOpCallback
import com.tonyodev.fetch2okhttp.HttpDownloader
import java.io.File
import com.tonyodev.fetch2.database.migration.FifthMigration
import com.tonyodev.fetch2.database.migration.FirstMigration
import com.tonyodev.fetch2.database.migration.FourthMigration
import com.tonyodev.fetch2.database.migration.Migration
import com.tonyodev.fetch2.database.migration.SecondMigration
import com.tonyodev.fetch2.database.migration.SixthMigration
import com.tonyodev.fetch2.database.migration.ThirdMigration
import okhttp3.OkHttpClient
import com.tonyodev.fetch2.provider.DownloadLookup
import com.tonyodev.fetch2.provider.GroupTracker
import com.tonyodev.fetch2.provider.NamespaceRegistry
import com.tonyodev.fetch2.DownloaderConfig
import com.tonyodev.fetch2.SortOrder
import com.tonyodev.fetch2core.Logger
import com.tonyodev.fetch2core.StoragePaths
import com.tonyodev.fetch2core.StorageResolver
import com.tonyodev.fetch2core.TaskHandler
import briririx.toktok.tiktokdownloader.nowatermark.App

class DownloadManager(context: Context) {
    /**
     * Obtain the instance through DownloadManager.get(context); only the first context passed is
     * used to build it.
     */
    companion object : SingletonHolder<DownloadManager, Context>(::DownloadManager)

    /**
     * Fixed group id stamped on every request queued by enqueue, so all those downloads share one
     * group.
     */
    val groupId = -1246295935
    var progressListener: ProgressListener? = null
    /**
     * Built eagerly during construction, so the first get() pays for creating or looking up the
     * cached modules.
     */
    val downloader: DownloadClient = createDownload(context)

    fun enqueue(
        sUrl: String, sThumbnail: String, title: String?, sReferURL: String, type: Int
    ) {
        val fileName: String

        // The type picks the folder and extension: 1 gives the videos root with mp4, 2 the images
        // root with jpg, and 3 the audios root with mp3. Types 1 to 3 throw on a null title, and
        // any other type gets an empty file name.
        when (type) {
            1 -> {
                val videosDirectory = DownloadPaths.videosRoot
                val videoTarget = AppUtils.getExternalRoot() + File.separator + videosDirectory
                fileName = AppUtils.uniqueFileName(videoTarget, title!!, "mp4", 0)
            }
            2 -> {
                val photosDirectory = DownloadPaths.imagesRoot
                val photoTarget = AppUtils.getExternalRoot() + File.separator + photosDirectory
                fileName = AppUtils.uniqueFileName(photoTarget, title!!, "jpg", 0)
            }
            3 -> {
                val audiosDirectory = DownloadPaths.audiosRoot
                val audioTarget = AppUtils.getExternalRoot() + File.separator + audiosDirectory
                fileName = AppUtils.uniqueFileName(audioTarget, title!!, "mp3", 0)
            }
            else -> {
                fileName = ""
            }
        }

        // The Referer header carries the page URL passed in; priority and network type are set to
        // fixed values before queueing.
        val request = Request(sUrl, fileName)
        request.groupId = groupId
        request.priority = 1
        request.networkType = 1
        request.headers["Referer"] = sReferURL

        val client = downloader
        // EnqueueListener is built from this manager, the source URL and the type, and
        // EnqueueCallback wraps it together with the client.
        val listener = EnqueueListener(this, sUrl, type)
        val requests = listOf(request)
        val fetchListener = EnqueueCallback(client, listener)
        // The enqueue work is posted to the client's task handler rather than run inline. The post
        // happens while holding the client lock, so it is serialized with other code holding that
        // lock.
        synchronized(client.lock) {
            client.taskHandler.post(EnqueueTask(client, requests, fetchListener))
        }
    }

    /**
     * Unlike delete, cancel goes straight to the client without posting a task.
     */
    fun cancelDownload(downloadId: Int) {
        downloader.cancel(downloadId)
    }

    fun deleteDownload(downloadId: Int) {
        val client = downloader
        val ids = listOf(downloadId)
        synchronized(client.lock) {
            // With NoOpCallback, the caller gets no result for the delete.
            client.taskHandler.post(DeleteTask(client, ids, NoOpCallback()))
        }
    }

    /**
     * Assembles a DownloadClient for the InstaDownload namespace. It disables and retags the
     * logger and builds the configuration, then takes the namespace's modules from ModuleCache or
     * creates them, all while holding ModuleCache.lock.
     */
    private fun createDownload(context: Context): DownloadClient {
        val applicationContext = context.applicationContext
        val logger = DownloadDefaults.logger
        val defaultOption = DownloadDefaults.option
        val directory = StoragePaths.getDirectory(applicationContext)
        val storageResolver = StorageResolver(applicationContext, directory)
        val sortOrder = SortOrder.ASC
        val client: OkHttpClient = App.httpClient()
        val httpDownloader = HttpDownloader(client)
        // The logger is disabled either way; only a Logger still tagged fetch2 is renamed to
        // InstaDownload.
        if (logger is Logger) {
            logger.enabled = false
            if (logger.tag == "fetch2") {
                logger.tag = "InstaDownload"//Change tag
            }
        } else {
            logger.enabled = false
        }
        //At this point we actually building our configuration to suit our needs
        val config = DownloaderConfig(
            applicationContext,
            "InstaDownload",
            1,
            2000,
            httpDownloader,//Using our custom downloader
            2,
            logger,//Using our customized logger
            true,
            true,
            defaultOption,
            true,
            storageResolver,
            sortOrder,
            300000,
            true,
            -1,
            true
        )
        //At this point we shall have a wrapper to handle the download logic
        val modules: ModuleCache.Modules

        // Holding ModuleCache.lock across both the lookup and the insert makes check-then-create
        // one step: a second caller waits, then finds the cached entry.
        synchronized(ModuleCache.lock) {
            val cache: MutableMap<String, ModuleCache.CachedModules>
            cache = ModuleCache.cache
            val cached: ModuleCache.CachedModules? = cache["InstaDownload"]
            // A cache hit reuses every shared component but pairs them with the new config built
            // above.
            if (cached != null) {
                modules = ModuleCache.Modules(
                    config,
                    cached.taskHandler,
                    cached.databaseWrapper,
                    cached.downloadLookup,
                    cached.groupTracker,
                    cached.uiHandler,
                    cached.registry,
                    cached.listenerHub
                )
            } else {
                // Fresh modules: a named task handler and a database for the namespace with six
                // migrations in order, then the lookup, tracker and listener hub built on that
                // database.
                val taskHandler = TaskHandler(
                    "InstaDownload",
                    null
                )
                val settings = NamespaceSettings("InstaDownload")
                val migrations = arrayOf<Migration>(
                    FirstMigration(),
                    SecondMigration(),
                    ThirdMigration(),
                    FourthMigration(),
                    FifthMigration(),
                    SixthMigration()
                )
                val databaseDirectory = StoragePaths.getDirectory(applicationContext)
                val databaseStorageResolver = StorageResolver(applicationContext, databaseDirectory)
                val databaseManager = DatabaseManager(
                    applicationContext,
                    "InstaDownload",
                    logger,
                    migrations,
                    settings,
                    true,
                    databaseStorageResolver
                )
                val databaseWrapper = DatabaseManagerWrapper(databaseManager)
                val downloadLookup = DownloadLookup(databaseWrapper)
                val registry = NamespaceRegistry("InstaDownload")
                val groupTracker = GroupTracker("InstaDownload", downloadLookup)
                val mainHandler = ModuleCache.mainHandler
                val listenerHub = ListenerHub(
                    "InstaDownload",
                    groupTracker,
                    downloadLookup,
                    mainHandler
                )
                modules = ModuleCache.Modules(
                    config,
                    taskHandler,
                    databaseWrapper,
                    downloadLookup,
                    groupTracker,
                    mainHandler,
                    registry,
                    listenerHub
                )
                // After creating our components we shall cache the wrapper to be reused
                // for the next instantiation without having to go through all the gruesome work
                val monitor = modules.monitor
                // The cache entry stores the components and the monitor but not the config, so on
                // a hit the current config is supplied instead.
                cache["InstaDownload"] = ModuleCache.CachedModules(
                    taskHandler,
                    databaseWrapper,
                    downloadLookup,
                    groupTracker,
                    mainHandler,
                    registry,
                    listenerHub,
                    monitor
                )
            }

            //At this point we have our wrapper
            //Count one more user of the task handler unless it is closed
            val sharedTaskHandler = modules.taskHandler
            // The count is bumped under the handler's own lock and only while the handler is open;
            // for example, a usageCount of 2 becomes 3.
            synchronized(sharedTaskHandler.lock) {
                if (!sharedTaskHandler.closed) {
                    val count = sharedTaskHandler.usageCount
                    sharedTaskHandler.usageCount = count + 1
                }
            }
        }
        val moduleConfig = modules.config
        val namespace = moduleConfig.namespace
        val taskHandler = modules.taskHandler
        val uiHandler = modules.uiHandler
        val downloadHandler = modules.downloadHandler
        val configLogger = moduleConfig.logger
        val listenerHub = modules.listenerHub
        val databaseWrapper = modules.databaseWrapper
        // The client takes its namespace, logger and handlers from the modules, so on a cache hit
        // it shares the task handler and database with earlier clients.
        return DownloadClient(
            namespace,
            moduleConfig,
            taskHandler,
            uiHandler,
            downloadHandler,
            configLogger,
            listenerHub,
            databaseWrapper
        )
    }

    /**
     * Entries compare and hash by id alone: two entries with id 5 are equal even if their key,
     * priority or download differ.
     */
    class DownloadEntry {
        var id = 0
        var key: String? = null
        var priority = 1
        var download: Download? = null
        var startTime: Long = -1
        override fun equals(other: Any?): Boolean {
            return other === this || other is DownloadEntry && other.id == id
        }

        override fun hashCode(): Int {
            return id
        }

        /**
         * Returns an empty string when no download is attached, otherwise the download's own text.
         */
        override fun toString(): String {
            return if (download == null) "" else download.toString()
        }
    }
}
