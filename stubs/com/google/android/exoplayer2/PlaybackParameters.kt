// Stand-in for ExoPlayer 2's PlaybackParameters: playback speed and pitch (the stand-in keeps none).
package com.google.android.exoplayer2

class PlaybackParameters
