package delegate

/**
 * The delegate SuppressionHelper gives when no platform version narrows it.
 */
open class DefaultDelegate : Delegate
