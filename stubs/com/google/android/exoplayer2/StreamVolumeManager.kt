// Stand-in for ExoPlayer 2's StreamVolumeManager: the receiver for volume changes, which the stand-in
// never registers.
package com.google.android.exoplayer2

import android.content.BroadcastReceiver
import android.content.Context

class StreamVolumeManager(val applicationContext: Context) {
    var receiver: BroadcastReceiver? = null
}
