// Stand-in for the Fetch library's default temp-directory lookup.
package com.tonyodev.fetch2core

import android.content.Context

object StoragePaths {
    fun getDirectory(context: Context): String = context.filesDir.absolutePath + "/fetchTemp"
}

/** Stand-in for the Fetch library's StorageResolver: a plain holder. */
class StorageResolver(val context: Context, val directory: String)
