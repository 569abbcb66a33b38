// Stand-in for ExoPlayer 2's WakeLockManager: only the flag; the stand-in takes no wake lock.
package com.google.android.exoplayer2

class WakeLockManager {
    var stayAwake = false
}
