// Stand-in for ExoPlayer 2's DrmSessionManager: the stand-in decrypts nothing.
package com.google.android.exoplayer2.drm

interface DrmSessionManager {
    companion object {
        /** The manager for media without DRM. */
        @JvmField
        val DRM_UNSUPPORTED: DrmSessionManager = object : DrmSessionManager {}
    }
}
