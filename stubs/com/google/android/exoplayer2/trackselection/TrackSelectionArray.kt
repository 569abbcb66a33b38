// Stand-in for ExoPlayer 2's TrackSelectionArray: the selected tracks (the stand-in selects none).
package com.google.android.exoplayer2.trackselection

class TrackSelectionArray
