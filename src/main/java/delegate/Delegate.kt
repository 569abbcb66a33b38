package delegate

/**
 * What SuppressionHelper.createDelegate and its subclasses hand out.
 */
interface Delegate
