/*
 * Listens to a MAX banner and ignores every event except a failed load. On a failed load with code
 * -1000, it reloads through the given MaxBannerLoader, once per loader, using the loader's shared
 * retried flag.
 */
package ads

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError

class MaxBannerListener(private val loader: MaxBannerLoader) : MaxAdViewAdListener {

    override fun onAdLoaded(ad: MaxAd) {}

    override fun onAdLoadFailed(adUnitId: String, error: MaxError?) {
        // A null error yields a null code, which never equals -1000, so no retry happens.
        val errorCode = error?.code
        // Retry once when loading fails with code -1000
        if (!loader.retried && errorCode == -1000) {
            loader.retried = true
            loader.loadAd()
        }
    }

    override fun onAdClicked(ad: MaxAd) {}
    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
    override fun onAdDisplayed(ad: MaxAd) {}
    override fun onAdHidden(ad: MaxAd) {}
    override fun onAdExpanded(ad: MaxAd) {}
    override fun onAdCollapsed(ad: MaxAd) {}
}
