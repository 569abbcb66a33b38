/*
 * Holds one AdMob interstitial at a time and shows it no more often than a time gap read from
 * Remote Config. refreshConfig reads the normal gap and the extra share gap, then calls loadAd,
 * which requests an ad only while none is held; the load callback stores the ad, or retries once
 * on an internal error. showAd installs a full-screen callback that notifies the caller's listener
 * on dismiss or failure and starts a reload, then either calls the listener at once (too soon, or
 * no ad) or shows the ad. All state lives in the fields of the shared instance.
 */
package ads

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.safedk.android.internal.special.SpecialsBridge
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class AdMobInterstitialManager {

    // Variables
    var interstitialAd: InterstitialAd? = null
    /**
     * Minimum seconds between shows; replaced from the Remote Config key "p_interval" by
     * refreshConfig.
     */
    var intervalSeconds = 15L
    /**
     * Epoch seconds of the last show, possibly pushed into the future by the share gap.
     */
    var lastShownTime = 0L
    var shareIntervalSeconds = 0L
    /**
     * Guards the single retry in onAdFailedToLoad; cleared in showAd just before an ad is shown.
     */
    var retried = false
    var adClosedListener: AdClosedListener? = null

    // Singleton Instance
    companion object {
        @JvmStatic
        val instance: AdMobInterstitialManager by lazy { AdMobInterstitialManager() }
    }

    fun refreshConfig(context: Context){
        intervalSeconds = FirebaseRemoteConfig.getInstance().getLong("p_interval")
        shareIntervalSeconds = FirebaseRemoteConfig.getInstance().getLong("p_t_share_interval")
        loadAd(context)
    }
    // Load Interstitial Ad
    fun loadAd(context: Context) {
        // Requests only when no ad is held; a request still in flight is not tracked, so two calls
        // before onAdLoaded both start loads.
        if (interstitialAd == null) {
            InterstitialAd.load(
                context,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        val code = loadAdError.code
                        interstitialAd = null
                        // Only one retry, and only for an internal error. The retried flag is reset
                        // only when an ad is actually shown.
                        if (!retried) {
                            if (code == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                                retried = true
                                loadAd(context)
                            }
                        }
                    }
                },
            )
        }
    }

    // Show Interstitial Ad
    fun showAd(listener: AdClosedListener, activity: Activity, isShare: Boolean) {
        // The load started here is asynchronous, so this call usually still finds no ad and
        // returns through the null check below.
        if (interstitialAd == null) refreshConfig(activity)
        adClosedListener = listener
        // The callback is set before the gap check; when no ad is held, the safe call does
        // nothing.
        interstitialAd?.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    adClosedListener?.onAdClosed()
                    loadAd(activity.applicationContext)
                }
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    adClosedListener?.onAdClosed()
                    // The ad that could not show is dropped, and a fresh one is requested.
                    interstitialAd = null
                    loadAd(activity.applicationContext)
                }
                override fun onAdShowedFullScreenContent() {
                    // Clearing on show lets the loadAd after dismissal request a new ad, since
                    // loadAd skips loading while an ad is held.
                    interstitialAd = null
                }
            }
        val now = System.currentTimeMillis() / 1000
        // Example: interval 15, last shown at 1000, now 1010: 10 < 15, so the listener is called
        // at once and nothing shows.
        if (now - lastShownTime < intervalSeconds) {
            listener.onAdClosed()
            return
        }

        if (interstitialAd == null) {
            listener.onAdClosed()
            return
        }
        retried = false
        lastShownTime = now
        // A share show pushes lastShownTime ahead: with share gap 30 and interval 15, the next ad
        // is allowed 45 seconds later.
        if (isShare) lastShownTime += shareIntervalSeconds
        interstitialAd?.apply { SpecialsBridge.interstitialAdShow(this, activity) }
    }
}
