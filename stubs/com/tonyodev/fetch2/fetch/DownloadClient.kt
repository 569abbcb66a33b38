// Stand-in for the Fetch library's Fetch client: stores, downloads, cancels and deletes requests.
package com.tonyodev.fetch2.fetch

import android.os.Handler
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.database.DatabaseManagerWrapper
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import com.tonyodev.fetch2.DownloadStatus
import com.tonyodev.fetch2.FetchError
import com.tonyodev.fetch2.DownloaderConfig
import com.tonyodev.fetch2core.Logger
import com.tonyodev.fetch2core.TaskHandler

class DownloadClient(
    val namespace: String,
    val config: DownloaderConfig,
    val taskHandler: TaskHandler,
    val uiHandler: Handler,
    val downloadHandler: ExecutorService,
    val logger: Logger,
    val listenerHub: ListenerHub,
    val databaseWrapper: DatabaseManagerWrapper
) {
    val lock = Any()

    /** The task thread, under the name the activity uses. */
    val handler: TaskHandler
        get() = taskHandler

    private val database get() = databaseWrapper.database
    private val running = HashMap<Int, Future<*>>()

    /** Cancelled or deleted ids: their transfer stops and writes nothing more. */
    private val stopped = HashSet<Int>()
    private val active = listOf(
        DownloadStatus.ADDED, DownloadStatus.QUEUED, DownloadStatus.DOWNLOADING, DownloadStatus.PAUSED
    )

    /** Task thread: stores each request, reports it added and queued, and starts it. */
    fun enqueue(requests: List<Request>, callback: Func<List<Request>>) {
        for (request in requests) {
            val download = database.insert(
                Download(0, namespace, request.url, request.file, request.groupId, request.priority, request.headers.toMap())
            )
            request.id = download.id
            val snapshot = download.copy()
            listenerHub.notify { onAdded(snapshot) }
            listenerHub.notify { onQueued(snapshot, false) }
            start(download.id)
        }
        ModuleCache.mainHandler.post { callback.call(requests) }
    }

    /** Task thread: starts the stored downloads that were left queued or running. */
    fun reload() {
        for (download in database.getAll()) {
            if (download.status == DownloadStatus.QUEUED || download.status == DownloadStatus.DOWNLOADING) {
                start(download.id)
            }
        }
    }

    /** Any thread: stops a download that has not finished and reports it cancelled. */
    fun cancel(id: Int) {
        val download = synchronized(lock) {
            val download = database.get(id)
            if (download == null || download.status !in active) return
            stopped.add(id)
            download.status = DownloadStatus.CANCELLED
            database.update(download)
            download
        }
        listenerHub.notify { onCancelled(download) }
    }

    /** Task thread: deletes the downloads and their files and reports them deleted. */
    fun delete(ids: List<Int>, callback: Func<List<Download>>) {
        val deleted = ids.mapNotNull { database.get(it) }.map { remove(it, true) }
        for (download in deleted) {
            listenerHub.notify { onDeleted(download) }
        }
        ModuleCache.mainHandler.post { callback.call(deleted) }
    }

    /**
     * Drops the group's downloads in these states. A completed download's file is the saved
     * media and stays; the others' partial files are deleted.
     */
    fun deleteWithStatus(groupId: Int, statuses: List<DownloadStatus>) {
        taskHandler.post {
            for (download in database.getByGroup(groupId)) {
                if (download.status in statuses) {
                    remove(download, download.status != DownloadStatus.COMPLETED)
                }
            }
        }
    }

    /** The group's downloads, handed to the callback on the main thread. */
    fun getDownloadsInGroup(groupId: Int, callback: Func<List<Download>>) {
        taskHandler.post {
            val downloads = database.getByGroup(groupId)
            ModuleCache.mainHandler.post { callback.call(downloads) }
        }
    }

    private fun start(id: Int) {
        synchronized(lock) {
            if (id !in running && id !in stopped) {
                running[id] = downloadHandler.submit(Runnable { transfer(id) })
            }
        }
    }

    /** Stops the transfer if there is one, waits for it, then drops the record (and the file). */
    private fun remove(download: Download, deleteFile: Boolean): Download {
        val transfer = synchronized(lock) {
            stopped.add(download.id)
            running[download.id]
        }
        try {
            transfer?.get()
        } catch (e: Exception) {
            logger.d("transfer ${download.id} ended with $e")
        }
        database.delete(download.id)
        if (deleteFile) {
            File(download.file).delete()
        }
        return download.copy(status = DownloadStatus.DELETED)
    }

    /** Download thread: fetches the url with the request's headers into the request's file. */
    private fun transfer(id: Int) {
        try {
            val download = synchronized(lock) { if (id in stopped) null else database.get(id) } ?: return
            download.status = DownloadStatus.DOWNLOADING
            download.downloaded = 0
            if (!save(download)) return
            try {
                config.httpDownloader.execute(download.url, download.headers).use { response ->
                    val body = response.body
                    if (!response.isSuccessful || body == null) {
                        fail(download, FetchError.REQUEST_NOT_SUCCESSFUL, null)
                        return
                    }
                    download.total = body.contentLength()
                    val file = File(download.file)
                    file.parentFile?.mkdirs()
                    val started = System.currentTimeMillis()
                    // The first chunk is reported at once, later ones once per interval.
                    var reported = 0L
                    FileOutputStream(file).use { output ->
                        val input = body.byteStream()
                        val buffer = ByteArray(8192)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            download.downloaded += count
                            val now = System.currentTimeMillis()
                            if (now - reported >= config.progressInterval) {
                                reported = now
                                val perSecond = download.downloaded * 1000 / maxOf(1L, now - started)
                                val eta = if (download.total > 0 && perSecond > 0) {
                                    (download.total - download.downloaded) * 1000 / perSecond
                                } else -1L
                                if (!save(download)) return
                                val snapshot = download.copy()
                                listenerHub.notify { onProgress(snapshot, eta, perSecond) }
                            } else if (synchronized(lock) { id in stopped }) {
                                return
                            }
                        }
                    }
                }
                download.status = DownloadStatus.COMPLETED
                download.total = download.downloaded
                if (save(download)) {
                    val snapshot = download.copy()
                    listenerHub.notify { onCompleted(snapshot) }
                }
            } catch (e: Exception) {
                fail(download, FetchError.UNKNOWN_IO_ERROR, e)
            }
        } finally {
            synchronized(lock) { running.remove(id) }
        }
    }

    private fun fail(download: Download, error: FetchError, e: Throwable?) {
        download.status = DownloadStatus.FAILED
        download.error = error
        if (save(download)) {
            val snapshot = download.copy()
            listenerHub.notify { onError(snapshot, error, e) }
        }
    }

    /** Writes the download unless it was cancelled or deleted meanwhile (then false). */
    private fun save(download: Download): Boolean = synchronized(lock) {
        if (download.id in stopped) {
            false
        } else {
            database.update(download)
            true
        }
    }
}
