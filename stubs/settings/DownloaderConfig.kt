// Stand-in for the Fetch library's FetchConfiguration: holds the settings the client reads.
package settings

import android.content.Context
import httpclient.HttpDownloader
import support.Logger
import support.StorageResolver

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
