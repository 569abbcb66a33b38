// Stand-in for ExoPlayer 2's WifiLockManager: only the flag; the stand-in takes no Wi-Fi lock.
package exoplayer

class WifiLockManager {
    var stayAwake = false
}
