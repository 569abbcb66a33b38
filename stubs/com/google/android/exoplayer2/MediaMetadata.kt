// Stand-in for ExoPlayer 2's MediaMetadata: a media item's title and the like (the stand-in reads none).
package com.google.android.exoplayer2

class MediaMetadata
