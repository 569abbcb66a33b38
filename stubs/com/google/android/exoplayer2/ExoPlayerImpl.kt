// Stand-in for ExoPlayer 2's ExoPlayerImpl, the core SimpleExoPlayer wraps: it keeps the playlist,
// window, position, play flag and state the calls give it (decompiled `k0` kept) and plays nothing.
package com.google.android.exoplayer2

import android.os.Looper
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.source.MediaPeriodId
import com.google.android.exoplayer2.source.ShuffleOrder
import com.google.android.exoplayer2.util.HandlerWrapper
import com.google.android.exoplayer2.util.ListenerSet

class ExoPlayerImpl(val analyticsCollector: AnalyticsCollector?) {
    class MediaSourceHolderSnapshot(val uid: Any, val timeline: Timeline)

    val internalPlayer = ExoPlayerImplInternal()
    val listeners = ListenerSet<Player.Listener>()
    val playbackInfoUpdateHandler = HandlerWrapper(Looper.getMainLooper())
    val bandwidthMeter = DefaultBandwidthMeter()
    var playbackInfo = MediaPeriodId(Any()).let { PlaybackInfo(Timeline.EMPTY, it, it, 1, 0L, 0L, 0L) }
    var pendingOperationAcks = 0
    val mediaSourceHolderSnapshots = ArrayList<MediaSourceHolderSnapshot>()
    val useLazyPreparation = true
    var shuffleOrder = ShuffleOrder(0)
    val shuffleModeEnabled = false
    var playWhenReady = false
    var currentWindowIndex = 0

    init {
        if (analyticsCollector != null) bandwidthMeter.eventListeners.add(analyticsCollector)
    }

    val currentPosition: Long
        get() = C.usToMs(playbackInfo.positionUs)

    fun getCurrentWindowIndexInternal(): Int = currentWindowIndex

    fun getCurrentPositionUsInternal(playbackInfo: PlaybackInfo): Long = playbackInfo.positionUs

    /** Removes the playlist entries before toIndexExclusive (decompiled name). */
    fun k0(toIndexExclusive: Int) {
        mediaSourceHolderSnapshots.subList(0, toIndexExclusive).clear()
        shuffleOrder = ShuffleOrder(shuffleOrder.length - toIndexExclusive)
    }

    /** The period and its position in us for a window of the timeline; null when it has no such window. */
    fun getPeriodPositionOrMaskWindowPosition(timeline: Timeline, windowIndex: Int, windowPositionMs: Long): Pair<Any, Long>? {
        if (windowIndex !in 0 until timeline.windowCount) return null
        val positionUs = if (windowPositionMs == C.TIME_UNSET) 0L else C.msToUs(windowPositionMs)
        return Pair(timeline.mediaItems[windowIndex], positionUs)
    }

    fun maskTimelineAndPosition(playbackInfo: PlaybackInfo, timeline: Timeline, periodPosition: Pair<Any, Long>?): PlaybackInfo {
        val periodId = MediaPeriodId(periodPosition?.first ?: Any())
        val positionUs = periodPosition?.second ?: 0L
        currentWindowIndex = maxOf(timeline.mediaItems.indexOf(periodId.periodUid), 0)
        return playbackInfo.copy(
            timeline = timeline,
            periodId = periodId,
            loadingMediaPeriodId = periodId,
            positionUs = positionUs,
            bufferedPositionUs = positionUs,
            totalBufferedDurationUs = 0L
        )
    }

    /** Publishes the new state; the stand-in reports no events for it. */
    fun updatePlaybackInfo(
        playbackInfo: PlaybackInfo,
        timelineChangeReason: Int,
        playWhenReadyChangeReason: Int,
        seekProcessed: Boolean,
        positionDiscontinuity: Boolean,
        positionDiscontinuityReason: Int,
        discontinuityWindowStartPositionUs: Long,
        oldMaskingWindowIndex: Int
    ) {
        this.playbackInfo = playbackInfo
    }
}
