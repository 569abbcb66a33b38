// Stand-in for ExoPlayer 2's AudioFocusManager: keeps the player it controls; the stand-in never asks
// for audio focus, so there is none to abandon.
package com.google.android.exoplayer2

class AudioFocusManager(var playerControl: SimpleExoPlayer?) {
    fun abandonAudioFocus() {}
}
