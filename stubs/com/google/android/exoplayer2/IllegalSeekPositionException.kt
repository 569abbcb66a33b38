// Stand-in for ExoPlayer 2's IllegalSeekPositionException: a seek to a window the timeline lacks.
package com.google.android.exoplayer2

class IllegalSeekPositionException : IllegalStateException()
