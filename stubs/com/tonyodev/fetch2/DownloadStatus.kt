// Stand-in for the Fetch library's Status enum.
package com.tonyodev.fetch2

enum class DownloadStatus {
    NONE, QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED, ADDED
}
