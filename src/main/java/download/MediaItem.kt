package download

/**
 * One saved file: its last-modified time, name and path, and its kind (1 video, 2 image, 3 audio).
 */
data class MediaItem(val timestamp: Long, val name: String, val path: String, val type: Int)
