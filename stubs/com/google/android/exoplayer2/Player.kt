// Stand-in for ExoPlayer 2's Player: its event types and the Listener whose methods ActivityPlay
// overrides (decompiled names kept), all empty by default.
package com.google.android.exoplayer2

import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.video.VideoSize

/**
 * Declares no player methods, unlike ExoPlayer's Player, which declares the playback controls;
 * Events, Commands and PositionInfo here hold no data, while ExoPlayer's carry event flags,
 * available commands and positions.
 */
interface Player {
    class Events

    class Commands

    class PositionInfo

    interface Listener {
        fun u(events: Events) {}
        fun t(error: PlaybackException) {}
        fun s(playWhenReady: Boolean) {}
        fun S() {}
        fun y(playbackState: Int) {}
        fun G(playWhenReady: Boolean, playbackState: Int) {}
        fun A(isPlayingAd: Boolean) {}
        fun W(playWhenReady: Boolean, reason: Int) {}
        fun Z() {}
        fun k(reason: Int) {}
        fun I(reason: Int) {}
        fun f() {}
        fun onAvailableCommandsChanged(availableCommands: Commands) {}
        fun K() {}
        fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
        fun N(reason: Int) {}
        fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {}
        fun b() {}
        fun c() {}
        fun onVideoSizeChanged(videoSize: VideoSize) {}
        fun f0(mediaMetadata: MediaMetadata) {}
        fun Q(cues: List<Cue>) {}
        fun m(metadataList: List<Metadata>) {}
        fun onSurfaceSizeChanged(width: Int, height: Int) {}
        fun d() {}
        fun i() {}
        fun e(isLoading: Boolean) {}
        fun j0(isPlaying: Boolean) {}
        fun onPositionDiscontinuity(oldPosition: PositionInfo, newPosition: PositionInfo, reason: Int) {}
        fun onMetadata(metadata: Metadata) {}
        fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
    }
}
