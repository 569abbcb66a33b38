// Stand-in for Google Mobile Ads' AdListener: load events of a banner or an AdLoader.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
