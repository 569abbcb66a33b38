// Stand-in for Firebase Crashlytics: records an exception as a log line.
package crash

import android.util.Log

class CrashReporter private constructor() {
    fun recordException(e: Throwable) {
        Log.w("CrashReporter", "recorded", e)
    }

    companion object {
        private val instance = CrashReporter()

        @JvmStatic
        fun getInstance(): CrashReporter = instance
    }
}
