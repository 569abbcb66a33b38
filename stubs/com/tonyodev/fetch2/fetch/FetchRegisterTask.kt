// Stand-in for the Fetch library's task that registers a FetchListener on the task thread.
package com.tonyodev.fetch2.fetch

import com.tonyodev.fetch2.FetchListener

class FetchRegisterTask(val client: DownloadClient, val listener: FetchListener) : Runnable {
    override fun run() {
        client.listenerHub.add(listener)
    }
}
