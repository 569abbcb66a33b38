// Stand-in for Google Mobile Ads' AdLoader: each load succeeds later on the main thread with a
// plain native ad (a headline, a body and a call to action).
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

/**
 * The Builder ignores its context, ad unit id and native ad options, and no load ever fails,
 * unlike the Google Mobile Ads SDK.
 */
class AdLoader private constructor(
    private val nativeAdListener: NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?,
) {
    var isLoading = false
        private set

    fun loadAd(adRequest: AdRequest) {
        isLoading = true
        Handler(Looper.getMainLooper()).post {
            isLoading = false
            nativeAdListener?.onNativeAdLoaded(
                NativeAd(headline = "Stand-in ad", body = "A native ad of the stand-in SDK", callToAction = "Open")
            )
            adListener?.onAdLoaded()
        }
    }

    class Builder(context: Context, adUnitId: String) {
        private var nativeAdListener: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener): Builder {
            nativeAdListener = listener
            return this
        }

        fun withAdListener(listener: AdListener): Builder {
            adListener = listener
            return this
        }

        fun withNativeAdOptions(options: NativeAdOptions): Builder = this

        fun build(): AdLoader = AdLoader(nativeAdListener, adListener)
    }
}
