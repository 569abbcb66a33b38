/*
 * Adds a suppressed exception through reflection. Throwable.addSuppressed(Throwable) is looked up
 * once, when SuppressedMethodHolder is first used, and the call is skipped if no such public
 * method is found. createDelegate lets subclasses supply another Delegate and returns a
 * DefaultDelegate by default.
 */
package errors

import delegate.DefaultDelegate
import delegate.Delegate
import java.lang.reflect.Method

open class SuppressionHelper {
    object SuppressedMethodHolder {
        @JvmField
        val addSuppressedMethod: Method?

        init {
            // Public methods only, including inherited ones.
            val methods = Throwable::class.java.methods
            var found: Method? = null
            for (method in methods) {
                var matches = true
                if (method.name != "addSuppressed") {
                    matches = false
                } else {
                    val parameterTypes: Array<Class<*>> = method.parameterTypes

                    // Only a method with exactly one parameter can match; any other count gives
                    // null, which fails the check.
                    val cls: Class<*>? = if (parameterTypes.size == 1) parameterTypes[0] else null
                    if (cls != Throwable::class.java) {
                        matches = false
                    }
                }
                if (matches) {
                    found = method
                    break
                }
            }
            addSuppressedMethod = found
            // Scans for getSuppressed as well; the match is not kept
            var i = 0
            while (i < methods.size && methods[i].name != "getSuppressed") {
                i++
            }
        }
    }

    open fun createDelegate(): Delegate {
        return DefaultDelegate()
    }

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        val method = SuppressedMethodHolder.addSuppressedMethod
        if (method != null) {
            // Anything addSuppressed throws, such as adding a throwable to itself, comes back
            // wrapped in an InvocationTargetException.
            method.invoke(cause, exception)
        }
    }
}
