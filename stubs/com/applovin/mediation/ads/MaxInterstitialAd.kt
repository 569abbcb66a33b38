// Stand-in for AppLovin MAX's MaxInterstitialAd: a load succeeds later on the main thread; showing
// reports displayed, then hidden, each later on the main thread.
package com.applovin.mediation.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener

class MaxInterstitialAd(adUnitId: String, activity: Activity) {
    private var listener: MaxAdListener? = null
    private var ad: MaxAd? = null

    val isReady: Boolean
        get() = ad != null

    fun setListener(listener: MaxAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        Handler(Looper.getMainLooper()).post {
            val loaded = object : MaxAd {}
            ad = loaded
            listener?.onAdLoaded(loaded)
        }
    }

    fun showAd() {
        val shown = ad ?: return
        ad = null
        val handler = Handler(Looper.getMainLooper())
        handler.post { listener?.onAdDisplayed(shown) }
        handler.post { listener?.onAdHidden(shown) }
    }
}
