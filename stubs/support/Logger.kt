// Stand-in for the Fetch library's FetchLogger.
package support

import android.util.Log

class Logger(var enabled: Boolean, var tag: String) {
    fun d(message: String) {
        if (enabled) Log.d(tag, message)
    }
}
