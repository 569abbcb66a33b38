// Stand-in for ExoPlayer 2's PlaylistTimeline: the playlist's sources' windows, one after another.
package com.google.android.exoplayer2

import com.google.android.exoplayer2.source.ShuffleOrder

class PlaylistTimeline(
    mediaSourceHolders: Collection<ExoPlayerImpl.MediaSourceHolderSnapshot>,
    val shuffleOrder: ShuffleOrder
) : Timeline(mediaSourceHolders.flatMap { it.timeline.mediaItems })
