// Stand-in for ExoPlayer 2's DefaultLoadErrorHandlingPolicy (the stand-in loads nothing).
package com.google.android.exoplayer2.upstream

class DefaultLoadErrorHandlingPolicy
