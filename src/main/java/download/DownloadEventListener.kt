package download

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.fetch.Func

/**
 * Receives the manager's group of downloads and hands it to the manager's progress listener, if
 * one is set.
 */
class DownloadEventListener(val manager: DownloadManager) : Func<List<Download>> {
    override fun call(result: List<Download>) {
        manager.progressListener?.onDownloadsChanged(result)
    }
}
