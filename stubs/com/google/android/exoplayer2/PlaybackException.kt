// Stand-in for ExoPlayer 2's PlaybackException: the error a player reports to its listeners.
package com.google.android.exoplayer2

open class PlaybackException(message: String?) : Exception(message)
