// Stand-in for ExoPlayer 2's Timeline: the windows of a playlist, one media item each; a window's
// media item is also its period's uid.
package com.google.android.exoplayer2

open class Timeline(val mediaItems: List<MediaItem>) {
    val windowCount: Int
        get() = mediaItems.size

    fun isEmpty(): Boolean = windowCount == 0

    /** The stand-in never shuffles, so the first window is the first of the list. */
    fun getFirstWindowIndex(shuffleModeEnabled: Boolean): Int = if (isEmpty()) -1 else 0

    companion object {
        @JvmField
        val EMPTY = Timeline(emptyList())
    }
}
