// Stand-in for ExoPlayer 2's MediaItem: the URI to play; an item built from a URI alone has no DRM.
package com.google.android.exoplayer2

import android.net.Uri

class MediaItem(val playbackProperties: PlaybackProperties?) {
    class Builder {
        var uri: Uri? = null

        fun build(): MediaItem = MediaItem(uri?.let { PlaybackProperties(it, null) })
    }

    class PlaybackProperties(val uri: Uri, val drmConfiguration: DrmConfiguration?)

    class DrmConfiguration
}
