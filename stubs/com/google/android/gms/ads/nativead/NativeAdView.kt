// Stand-in for Google Mobile Ads' NativeAdView: the FrameLayout root of a native ad layout, holding
// its asset views and the ad registered with it.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    var mediaView: MediaView? = null
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var priceView: View? = null
    var starRatingView: View? = null
    private var nativeAd: NativeAd? = null

    fun setNativeAd(nativeAd: NativeAd) {
        this.nativeAd = nativeAd
    }
}
