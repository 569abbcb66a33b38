// Stand-in for ExoPlayer 2's Cue: a subtitle cue (the stand-in reads none).
package com.google.android.exoplayer2.text

class Cue
