// Stand-in for ExoPlayer 2's MediaSourceList: only its holder of one playlist entry.
package com.google.android.exoplayer2

import com.google.android.exoplayer2.source.ProgressiveMediaSource

class MediaSourceList {
    class MediaSourceHolder(val mediaSource: ProgressiveMediaSource, val useLazyPreparation: Boolean) {
        val uid = Any()
    }
}
