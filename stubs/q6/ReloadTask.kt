// Stand-in for the Fetch library's task that resumes stored downloads left unfinished.
package q6

import engine.DownloadClient

class ReloadTask(val client: DownloadClient) : Runnable {
    override fun run() {
        client.reload()
    }
}
