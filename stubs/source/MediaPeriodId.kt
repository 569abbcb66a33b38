// Stand-in for ExoPlayer 2's MediaPeriodId: names the period being played by its uid.
package source

class MediaPeriodId(val periodUid: Any)
