// Stand-in for ExoPlayer 2's DefaultDataSourceFactory: keeps its context and the factory for network
// URIs; it opens nothing.
package com.google.android.exoplayer2.upstream

import android.content.Context

class DefaultDataSourceFactory(
    val context: Context,
    val baseDataSourceFactory: DefaultHttpDataSourceFactory
)
