// Stand-in for Google Mobile Ads' VideoController: holds the lifecycle callbacks; plays nothing.
package com.google.android.gms.ads

class VideoController {
    var videoLifecycleCallbacks: VideoLifecycleCallbacks? = null

    abstract class VideoLifecycleCallbacks {
        open fun onVideoEnd() {}
    }
}
