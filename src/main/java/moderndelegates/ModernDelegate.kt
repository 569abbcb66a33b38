package moderndelegates

import delegate.Delegate

/**
 * The delegate PlatformCompat gives from SDK 24, or when the SDK level is unknown.
 */
open class ModernDelegate : Delegate
