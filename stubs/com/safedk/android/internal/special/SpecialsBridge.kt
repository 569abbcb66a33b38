// Stand-in for SafeDK's SpecialsBridge: shows the interstitial it is handed.
package com.safedk.android.internal.special

import android.app.Activity
import com.google.android.gms.ads.interstitial.InterstitialAd

object SpecialsBridge {
    @JvmStatic
    fun interstitialAdShow(ad: InterstitialAd, activity: Activity) {
        ad.show(activity)
    }
}
