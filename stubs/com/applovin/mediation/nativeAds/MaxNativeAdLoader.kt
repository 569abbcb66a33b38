// Stand-in for AppLovin MAX's MaxNativeAdLoader: each load succeeds later on the main thread with a
// plain ad; render fills the view's title, body, advertiser and call to action.
package com.applovin.mediation.nativeAds

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd

class MaxNativeAdLoader(adUnitId: String, context: Context) {
    private var listener: MaxNativeAdListener? = null

    fun setNativeAdListener(listener: MaxNativeAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        Handler(Looper.getMainLooper()).post { listener?.onNativeAdLoaded(null, object : MaxAd {}) }
    }

    fun render(nativeAdView: MaxNativeAdView, ad: MaxAd): Boolean {
        nativeAdView.titleTextView?.text = "Stand-in ad"
        nativeAdView.bodyTextView?.text = "A native ad of the stand-in SDK"
        nativeAdView.advertiserTextView?.text = "Stand-in"
        nativeAdView.callToActionButton?.text = "Open"
        return true
    }

    fun destroy(ad: MaxAd) {}
}
