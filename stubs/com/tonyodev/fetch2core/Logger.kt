// Stand-in for the Fetch library's FetchLogger.
package com.tonyodev.fetch2core

import android.util.Log

class Logger(var enabled: Boolean, var tag: String) {
    fun d(message: String) {
        if (enabled) Log.d(tag, message)
    }
}
