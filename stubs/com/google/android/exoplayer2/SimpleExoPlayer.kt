// Stand-in for ExoPlayer 2's SimpleExoPlayer: the player ActivityPlay builds and releases through its
// parts. It keeps its playlist, window, position, play flag, state and listeners as the calls set
// them and renders nothing.
package com.google.android.exoplayer2

import android.content.Context
import android.media.AudioTrack
import android.view.Surface
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.exoplayer2.text.Cue
import java.util.concurrent.CopyOnWriteArraySet

class SimpleExoPlayer(builder: Builder) : Player {
    class Builder(val context: Context) {
        var buildCalled = false
    }

    val analyticsCollector = AnalyticsCollector()
    val player = ExoPlayerImpl(analyticsCollector)
    val listeners = CopyOnWriteArraySet<Player.Listener>()
    val audioBecomingNoisyManager = AudioBecomingNoisyManager()
    val streamVolumeManager = StreamVolumeManager(builder.context.applicationContext)
    val wakeLockManager = WakeLockManager()
    val wifiLockManager = WifiLockManager()
    val audioFocusManager = AudioFocusManager(this)
    var keepSessionIdAudioTrack: AudioTrack? = null
    var ownedSurface: Surface? = null
    val isPriorityTaskManagerRegistered = false
    var currentCues: List<Cue> = emptyList()

    val playWhenReady: Boolean
        get() = player.playWhenReady

    val currentPosition: Long
        get() = player.currentPosition

    val currentWindowIndex: Int
        get() = player.getCurrentWindowIndexInternal()

    /** The media item of the current window, or null while the playlist is empty. */
    val currentMediaItem: MediaItem?
        get() = player.playbackInfo.timeline.mediaItems.getOrNull(currentWindowIndex)

    /** The stand-in is only called on the thread that built it. */
    fun verifyApplicationThread() {}

    fun setPlayWhenReady(playWhenReady: Boolean) {
        player.playWhenReady = playWhenReady
    }

    fun seekTo(windowIndex: Int, positionMs: Long) {
        player.currentWindowIndex = windowIndex
        player.playbackInfo = player.playbackInfo.copy(positionUs = C.msToUs(positionMs))
    }

    fun seekTo(positionMs: Long) {
        seekTo(currentWindowIndex, positionMs)
    }

    /** From idle it buffers, or ends at once with an empty playlist; the stand-in loads nothing more. */
    fun prepare() {
        val playbackInfo = player.playbackInfo
        if (playbackInfo.playbackState != 1) return
        player.playbackInfo = playbackInfo.copyWithPlaybackState(if (playbackInfo.timeline.isEmpty()) 4 else 2)
    }

    fun removeSurfaceCallbacks() {}
}
