// Stand-in for ExoPlayer 2's WifiLockManager: only the flag; the stand-in takes no Wi-Fi lock.
package com.google.android.exoplayer2

class WifiLockManager {
    var stayAwake = false
}
