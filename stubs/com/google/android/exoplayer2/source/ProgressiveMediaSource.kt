// Stand-in for ExoPlayer 2's ProgressiveMediaSource: keeps the media item and what it was built
// with; it loads nothing, and its timeline is one window holding the item.
package com.google.android.exoplayer2.source

import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.Extractor

class ProgressiveMediaSource(
    val mediaItem: MediaItem,
    val dataSourceFactory: DefaultDataSourceFactory,
    val extractorsFactory: () -> Array<Extractor>,
    val drmSessionManager: DrmSessionManager,
    val loadErrorHandlingPolicy: DefaultLoadErrorHandlingPolicy,
    val continueLoadingCheckIntervalBytes: Int
) {
    val timeline = Timeline(listOf(mediaItem))
}
