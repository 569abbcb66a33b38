package delegates

import delegate.Delegate

/**
 * The delegate PlatformCompat gives up to SDK 23.
 */
open class LegacyDelegate : Delegate
