// Stand-in for Google Mobile Ads' AppOpenAd: a load succeeds later on the main thread; showing
// reports shown, then dismissed, each later on the main thread.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class AppOpenAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        val handler = Handler(Looper.getMainLooper())
        handler.post { fullScreenContentCallback?.onAdShowedFullScreenContent() }
        handler.post { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
    }

    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(appOpenAd: AppOpenAd) {}

        open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: AppOpenAdLoadCallback) {
            Handler(Looper.getMainLooper()).post { loadCallback.onAdLoaded(AppOpenAd()) }
        }
    }
}
