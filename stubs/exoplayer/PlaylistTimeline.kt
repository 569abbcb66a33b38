// Stand-in for ExoPlayer 2's PlaylistTimeline: the playlist's sources' windows, one after another.
package exoplayer

import source.ShuffleOrder

class PlaylistTimeline(
    mediaSourceHolders: Collection<ExoPlayerImpl.MediaSourceHolderSnapshot>,
    val shuffleOrder: ShuffleOrder
) : Timeline(mediaSourceHolders.flatMap { it.timeline.mediaItems })
