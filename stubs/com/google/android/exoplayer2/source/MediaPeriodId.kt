// Stand-in for ExoPlayer 2's MediaPeriodId: names the period being played by its uid.
package com.google.android.exoplayer2.source

class MediaPeriodId(val periodUid: Any)
