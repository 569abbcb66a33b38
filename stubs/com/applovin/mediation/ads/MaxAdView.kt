// Stand-in for AppLovin MAX's MaxAdView: a banner view that can be added to a container; a load
// succeeds later on the main thread.
package com.applovin.mediation.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener

class MaxAdView(adUnitId: String, adFormat: MaxAdFormat?, context: Context) : FrameLayout(context) {
    private var listener: MaxAdViewAdListener? = null

    constructor(adUnitId: String, context: Context) : this(adUnitId, null, context)

    fun setListener(listener: MaxAdViewAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        Handler(Looper.getMainLooper()).post { listener?.onAdLoaded(object : MaxAd {}) }
    }

    fun destroy() {}
}
