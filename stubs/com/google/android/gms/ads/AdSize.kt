// Stand-in for Google Mobile Ads' AdSize: a banner size.
package com.google.android.gms.ads

import android.content.Context

class AdSize private constructor() {

    companion object {
        /** An anchored banner as wide as asked. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize = AdSize()
    }
}
