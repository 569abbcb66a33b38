// Stand-in for ExoPlayer 2's Extractor: reads one container format (the stand-in parses nothing).
package com.google.android.exoplayer2.extractor

interface Extractor
