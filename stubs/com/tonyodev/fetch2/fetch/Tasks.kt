// Stand-in for the Fetch library's queued client calls (enqueue, delete) and their callbacks.
package com.tonyodev.fetch2.fetch

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Request

class EnqueueTask(
    val client: DownloadClient,
    val requests: List<Request>,
    val callback: Func<List<Request>>
) : Runnable {
    override fun run() {
        client.enqueue(requests, callback)
    }
}

class DeleteTask(
    val client: DownloadClient,
    val ids: List<Int>,
    val callback: Func<List<Download>>
) : Runnable {
    override fun run() {
        client.delete(ids, callback)
    }
}

/** Hands each stored request to the listener. */
class EnqueueCallback(val client: DownloadClient, val listener: Func<Request>) : Func<List<Request>> {
    override fun call(result: List<Request>) {
        result.forEach { listener.call(it) }
    }
}

/** Ignores the result. */
class NoOpCallback : Func<List<Download>> {
    override fun call(result: List<Download>) {
    }
}
