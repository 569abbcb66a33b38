// Stand-in for ExoPlayer 2's DefaultHttpDataSourceFactory: keeps the user agent; it opens nothing.
package com.google.android.exoplayer2.upstream

class DefaultHttpDataSourceFactory(val userAgent: String)
