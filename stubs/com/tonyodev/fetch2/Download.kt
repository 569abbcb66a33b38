// Stand-in for the Fetch library's Download: a stored request with its state.
package com.tonyodev.fetch2

data class Download(
    val id: Int,
    val namespace: String,
    val url: String,
    val file: String,
    val group: Int,
    val priority: Int,
    val headers: Map<String, String>,
    var downloaded: Long = 0,
    var total: Long = -1,
    var status: DownloadStatus = DownloadStatus.QUEUED,
    var error: FetchError = FetchError.NONE,
    val created: Long = System.currentTimeMillis()
) {
    /** Percent done, or -1 while the size is unknown. */
    val progress: Int
        get() = when {
            status == DownloadStatus.COMPLETED -> 100
            total > 0 -> (downloaded * 100 / total).toInt()
            else -> -1
        }
}
