// Stand-in for the Fetch library's defaults.
package com.tonyodev.fetch2.util

import com.tonyodev.fetch2core.Logger

object DownloadDefaults {
    const val option = 0
    val logger = Logger(false, "fetch2")
}
