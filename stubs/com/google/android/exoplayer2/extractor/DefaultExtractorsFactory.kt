// Stand-in for ExoPlayer 2's DefaultExtractorsFactory: makes the extractors a progressive load tries;
// the stand-in parses nothing, so it makes none.
package com.google.android.exoplayer2.extractor

class DefaultExtractorsFactory {
    fun createExtractors(): Array<Extractor> = emptyArray()
}
