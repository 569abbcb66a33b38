// Stand-in for the Fetch library's download provider: a plain holder.
package com.tonyodev.fetch2.provider

import com.tonyodev.fetch2.database.DatabaseManagerWrapper

class DownloadLookup(val databaseWrapper: DatabaseManagerWrapper)

/** Stand-in for the Fetch library's group-info provider: a plain holder. */
class GroupTracker(val namespace: String, val downloadLookup: DownloadLookup)
