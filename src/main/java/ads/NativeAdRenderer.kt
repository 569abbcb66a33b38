package ads

/**
 * What AdContainer keeps in its container's tag: the renderer bound to the inflated native ad
 * layout.
 */
abstract class NativeAdRenderer
