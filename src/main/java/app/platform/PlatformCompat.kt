/*
 * Picks a legacy or modern delegate by SDK level, which is read once by reflection from
 * Build.VERSION and kept only if positive.
 */
package app.platform

import android.os.Build
import app.compat.ThrowableCompat
import delegate.Delegate
import delegates.LegacyDelegate
import moderndelegates.ModernDelegate

open class PlatformCompat : ThrowableCompat() {
    object SdkVersion {
        @JvmField
        val sdkInt: Int? = run {
            val build = "android.os.Build${'$'}VERSION"
            try {
                val cls = Class.forName(build)
                val fld = cls.getField("SDK_INT")
                (fld.get(null) as? Int)?.takeIf { it > 0 }
            } catch (e: Throwable) {
                null
            }
        }
    }

    /**
     * Levels up to M (23) give LegacyDelegate; levels above it, or an unknown level, give
     * ModernDelegate.
     */
    final override fun createDelegate(): Delegate {
        return when (SdkVersion.sdkInt) {
            null -> ModernDelegate()
            in Int.MIN_VALUE..Build.VERSION_CODES.M -> LegacyDelegate()
            else -> ModernDelegate()
        }
    }
}
