package app.recent

import com.tonyodev.fetch2.Download

/**
 * Told the current downloads of the manager's group.
 */
interface ProgressListener {
    fun onDownloadsChanged(downloads: List<Download>)
}
