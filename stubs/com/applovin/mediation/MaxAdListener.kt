// Stand-in for AppLovin MAX's MaxAdListener.
package com.applovin.mediation

interface MaxAdListener {
    fun onAdLoaded(maxAd: MaxAd)

    fun onAdLoadFailed(adUnitId: String, error: MaxError?)

    fun onAdDisplayed(maxAd: MaxAd)

    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)

    fun onAdClicked(maxAd: MaxAd)

    fun onAdHidden(maxAd: MaxAd)
}
