package download

import com.safedk.android.utils.Logger
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.fetch.Func

/**
 * Told, on the main thread, of each request the manager stored for url (of the given type).
 */
class EnqueueListener(val manager: DownloadManager, val url: String, val type: Int) : Func<Request> {
    override fun call(result: Request) {
        Logger.d("Enqueued download ${result.id} of type $type into ${result.file}")
    }
}
