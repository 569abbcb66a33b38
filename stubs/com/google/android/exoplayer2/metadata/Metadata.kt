// Stand-in for ExoPlayer 2's Metadata: timed metadata a stream carries (the stand-in reads none).
package com.google.android.exoplayer2.metadata

class Metadata
