// Stand-in for ExoPlayer 2's MediaSourceList: only its holder of one playlist entry.
package exoplayer

import source.ProgressiveMediaSource

class MediaSourceList {
    class MediaSourceHolder(val mediaSource: ProgressiveMediaSource, val useLazyPreparation: Boolean) {
        val uid = Any()
    }
}
