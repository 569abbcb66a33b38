// Stand-in for Google Mobile Ads' NativeAdOptions.
package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.VideoOptions

/**
 * The builder ignores its video options, unlike Google's, whose built options carry them.
 */
class NativeAdOptions private constructor() {

    class Builder {
        fun setVideoOptions(videoOptions: VideoOptions): Builder = this

        fun build(): NativeAdOptions = NativeAdOptions()
    }
}
