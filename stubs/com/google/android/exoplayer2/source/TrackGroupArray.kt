// Stand-in for ExoPlayer 2's TrackGroupArray: the tracks a stream offers (the stand-in reads none).
package com.google.android.exoplayer2.source

class TrackGroupArray
