// Stand-in for the Fetch library's FetchListener; called on the main thread.
package com.tonyodev.fetch2

/**
 * Lacks Fetch's onStarted, onWaitingNetwork and onDownloadBlockUpdated callbacks.
 */
interface FetchListener {
    fun onAdded(download: Download)
    fun onQueued(download: Download, waitingOnNetwork: Boolean)
    fun onProgress(download: Download, etaInMill: Long, downloadedIB: Long)
    fun onCompleted(download: Download)
    fun onError(download: Download, error: FetchError, e: Throwable?)
    fun onCancelled(download: Download)
    fun onDeleted(download: Download)
    fun onPaused(download: Download)
    fun onRemoved(download: Download)
    fun onResumed(download: Download)
}
