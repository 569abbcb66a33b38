// Stand-in for ExoPlayer 2's DefaultDrmSessionManagerProvider: caches the manager for the last DRM
// configuration it was asked about.
package com.google.android.exoplayer2.drm

import com.google.android.exoplayer2.MediaItem

class DefaultDrmSessionManagerProvider {
    val lock = Any()
    var drmConfiguration: MediaItem.DrmConfiguration? = null
    var manager: DrmSessionManager? = null

    /** The stand-in decrypts nothing, so every configuration gets the no-DRM manager. */
    fun createManager(drmConfiguration: MediaItem.DrmConfiguration): DrmSessionManager =
        DrmSessionManager.DRM_UNSUPPORTED
}
