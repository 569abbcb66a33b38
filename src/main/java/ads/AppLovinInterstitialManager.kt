/*
 * Keeps one AppLovin MAX interstitial, created on the first loadAd, and shows it no more often
 * than Remote Config gaps allow. Each loadAd call re-reads three intervals;
 * AppLovinInterstitialListener reloads after a hide or a display failure and, on a click, pushes
 * lastShownTime ahead. showAd calls the listener immediately when the gap has not passed or the ad
 * is not ready.
 */
package ads

import android.app.Activity
import com.applovin.mediation.ads.MaxInterstitialAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class AppLovinInterstitialManager {
    var interstitialAd: MaxInterstitialAd? = null
    var lastShownTime = 0L
    var intervalSeconds = 15L
    /**
     * Seconds added to the click time, through the listener, before the next show is allowed.
     */
    var afterClickIntervalSeconds = 30L
    var shareIntervalSeconds = 0L
    var adClosedListener: AdClosedListener? = null

    companion object {
        @get:JvmName("lazyInstance")
        private val instance by lazy { AppLovinInterstitialManager() }

        @JvmStatic
        fun getInstance(): AppLovinInterstitialManager{
            return AppLovinInterstitialManager.instance
        }
    }

    fun loadAd(activity: Activity) {
        intervalSeconds = FirebaseRemoteConfig.getInstance().getLong("p_interval")
        afterClickIntervalSeconds = FirebaseRemoteConfig.getInstance().getLong("p_t_af_click")
        shareIntervalSeconds = FirebaseRemoteConfig.getInstance().getLong("p_t_share_interval")
        // The ad object is built once; later calls only refresh the intervals, and reloading is
        // left to the listener.
        if (interstitialAd == null) {
            interstitialAd = MaxInterstitialAd("YOUR_APPLOVIN_INTERSTITIAL_AD_UNIT_ID", activity)
            interstitialAd!!.setListener(AppLovinInterstitialListener(this))
            interstitialAd!!.loadAd()
        }
    }

    fun showAd(listener: AdClosedListener, activity: Activity, isShare: Boolean) {
        if(interstitialAd == null){
            loadAd(activity)
        }
        adClosedListener = listener
        val now = System.currentTimeMillis() / 1000
        if (now - lastShownTime < intervalSeconds) {
            listener.onAdClosed()
            return
        }
        // isReady stays false until a load finishes, so a just-created ad falls to the else
        // branch.
        if (interstitialAd != null && interstitialAd!!.isReady) {
            lastShownTime = now
            if (isShare) lastShownTime += shareIntervalSeconds
            interstitialAd!!.showAd()
        } else {
            adClosedListener?.onAdClosed()
        }
    }
}
