// Stand-in for ExoPlayer 2's TrackSelectionArray: the selected tracks (the stand-in selects none).
package trackselection

class TrackSelectionArray
