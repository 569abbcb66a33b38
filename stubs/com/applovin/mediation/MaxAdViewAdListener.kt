// Stand-in for AppLovin MAX's MaxAdViewAdListener: a banner's listener.
package com.applovin.mediation

interface MaxAdViewAdListener : MaxAdListener {
    fun onAdExpanded(ad: MaxAd)

    fun onAdCollapsed(ad: MaxAd)
}
