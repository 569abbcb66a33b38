// Stand-in for the Fetch library's defaults.
package defaults

import support.Logger

object DownloadDefaults {
    const val mode = 0
    const val option = 0
    val logger = Logger(false, "fetch2")
}
