// Stand-in for ExoPlayer 2's AudioBecomingNoisyManager: `a()` (its decompiled name) stops listening
// for headphones being unplugged; the stand-in never listens.
package com.google.android.exoplayer2

class AudioBecomingNoisyManager {
    fun a() {}
}
