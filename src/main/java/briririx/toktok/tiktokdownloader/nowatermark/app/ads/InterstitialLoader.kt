package briririx.toktok.tiktokdownloader.nowatermark.app.ads

import ads.AdClosedListener
import ads.AdMobInterstitialManager
import ads.AppLovinInterstitialManager
import android.app.Activity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Shows the interstitial of the network the remote "ad_sdk" picks (2: AppLovin MAX, anything
 * else: AdMob), subject to that manager's interval; closing needs no follow-up.
 */
object InterstitialLoader {
    fun showAd(activity: Activity) {
        val listener = AdClosedListener { }
        if (FirebaseRemoteConfig.getInstance().getLong("ad_sdk") == 2L) {
            AppLovinInterstitialManager.getInstance().showAd(listener, activity, false)
        } else {
            AdMobInterstitialManager.instance.showAd(listener, activity, false)
        }
    }
}
