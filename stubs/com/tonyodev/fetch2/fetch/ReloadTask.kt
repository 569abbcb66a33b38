// Stand-in for the Fetch library's task that resumes stored downloads left unfinished.
package com.tonyodev.fetch2.fetch

class ReloadTask(val client: DownloadClient) : Runnable {
    override fun run() {
        client.reload()
    }
}
