// Stand-in for ExoPlayer 2's PlaybackParameters: playback speed and pitch (the stand-in keeps none).
package exoplayer

class PlaybackParameters
