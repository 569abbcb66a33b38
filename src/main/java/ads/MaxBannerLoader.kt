/*
 * Singleton that holds a MAX banner view and the retry flag MaxBannerListener uses; adView must be
 * assigned before loadAd.
 */
package ads

import com.applovin.mediation.ads.MaxAdView

class MaxBannerLoader private constructor() {

    companion object {
        val instance: MaxBannerLoader by lazy { MaxBannerLoader() }
    }

    lateinit var adView: MaxAdView
    var retried = false

    fun loadAd() = adView.loadAd()
}
