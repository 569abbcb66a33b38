package delegate

/**
 * What SuppressionHelper.createDelegate and its subclasses hand out (delegates.Delegate is this
 * same type).
 */
interface Delegate
