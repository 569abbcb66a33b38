package ads

import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError

class AppLovinInterstitialListener(private val manager: AppLovinInterstitialManager) : MaxAdListener {
    override fun onAdLoaded(maxAd: MaxAd) {
        // Interstitial ad is ready to be shown.
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError?) {
        // The retry runs on the main thread and reloads whatever ad object the manager holds at
        // that time.
        val handler = Handler(Looper.getMainLooper())
        // Retry loading after a delay.
        handler.postDelayed({ manager.interstitialAd?.loadAd() }, 10000L)
    }

    override fun onAdDisplayed(maxAd: MaxAd) {}

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        // Interstitial ad failed to display. Load the next ad, and the caller goes on as after a close.
        manager.interstitialAd!!.loadAd()
        manager.adClosedListener?.onAdClosed()
    }

    override fun onAdClicked(maxAd: MaxAd) {
        // A click pushes the quiet period out. With afterClickIntervalSeconds 30, no ad shows for
        // 30 + intervalSeconds seconds.
        manager.lastShownTime = System.currentTimeMillis() / 1000 + manager.afterClickIntervalSeconds
    }

    override fun onAdHidden(maxAd: MaxAd) {
        // Interstitial ad is hidden. Pre-load the next ad.
        manager.interstitialAd!!.loadAd()
        // The caller is told only after the next load has been requested.
        manager.adClosedListener?.onAdClosed()
    }
}
