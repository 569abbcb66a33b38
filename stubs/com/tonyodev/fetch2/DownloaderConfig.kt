// Stand-in for the Fetch library's FetchConfiguration: holds the settings the client reads.
package com.tonyodev.fetch2

import android.content.Context
import com.tonyodev.fetch2okhttp.HttpDownloader
import com.tonyodev.fetch2core.Logger
import com.tonyodev.fetch2core.StorageResolver

class DownloaderConfig(
    val context: Context,
    val namespace: String,
    val concurrentLimit: Int,
    val progressInterval: Long,
    val httpDownloader: HttpDownloader,
    val globalNetworkType: Int,
    val logger: Logger,
    val autoStart: Boolean,
    val retryOnNetworkGain: Boolean,
    val fileServerOption: Int,
    val hashCheck: Boolean,
    val storageResolver: StorageResolver,
    val sortOrder: SortOrder,
    val internetCheckInterval: Long,
    val createFileOnEnqueue: Boolean,
    val maxAutoRetry: Int,
    val preallocateFile: Boolean
)

/** Stand-in for the Fetch library's PrioritySort. */
enum class SortOrder { ASC, DESC }
