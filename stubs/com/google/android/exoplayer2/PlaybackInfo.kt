// Stand-in for ExoPlayer 2's PlaybackInfo: the player's timeline, period, state (1 idle, 2 buffering,
// 3 ready, 4 ended) and positions, as the calls set them.
package com.google.android.exoplayer2

import com.google.android.exoplayer2.source.MediaPeriodId

data class PlaybackInfo(
    val timeline: Timeline,
    val periodId: MediaPeriodId,
    val loadingMediaPeriodId: MediaPeriodId,
    val playbackState: Int,
    val positionUs: Long,
    var bufferedPositionUs: Long,
    var totalBufferedDurationUs: Long
) {
    fun copyWithPlaybackState(playbackState: Int): PlaybackInfo = copy(playbackState = playbackState)

    fun copyWithLoadingMediaPeriodId(loadingMediaPeriodId: MediaPeriodId): PlaybackInfo =
        copy(loadingMediaPeriodId = loadingMediaPeriodId)
}
