// Stand-in for Google Mobile Ads' AdView: a banner view; a load succeeds later on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    var adUnitId: String = ""
    var adListener: AdListener? = null
    private var size: AdSize? = null

    val adSize: AdSize?
        get() = size

    fun setAdSize(adSize: AdSize) {
        size = adSize
    }

    fun loadAd(adRequest: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {}
}
