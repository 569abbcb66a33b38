package app.compat

import android.os.Build
import errors.SuppressionHelper

open class ThrowableCompat : SuppressionHelper() {

    object SdkVersion {
        // SDK_INT через отражение; null, если значение недоступно или не положительно
        @JvmField
        val sdkInt: Int? = run {
            // Kotlin's ${'$'} puts a literal dollar sign in the string. That gives the binary name
            // of the nested Build.VERSION class, which is the form Class.forName needs.
            val build = "android.os.Build${'$'}VERSION"
            try {
                val cls = Class.forName(build)
                val fld = cls.getField("SDK_INT")
                val v = fld.get(null)
                (v as? Int)?.takeIf { it > 0 }
            } catch (e: Throwable) {
                // Any failure, such as the class being absent off Android, gives null instead of
                // throwing.
                null
            }
        }
    }

    /**
     * Final, so subclasses cannot skip the SDK check.
     */
    final override fun addSuppressed(cause: Throwable, exception: Throwable) {
        val sdk = SdkVersion.sdkInt
        // Если известно, что SDK < 19 — используем реализацию базового класса
        if (sdk != null && sdk < Build.VERSION_CODES.KITKAT) {
            super.addSuppressed(cause, exception)
            return
        }
        // Для >= 19 (или неизвестного SDK) используем нативный путь
        cause.addSuppressed(exception)
    }
}
