/*
 * Loads one adaptive, anchored AdMob banner held by a lazily created, process-wide singleton.
 * loadBanner creates the AdView on its first call and sizes it to the screen width in dp only
 * once. Each call then installs a fresh listener and requests an ad; requestAd can be called later
 * on its own to reload. The retried flag is only ever set to true, so at most one retry after an
 * internal error happens for the singleton's whole life.
 */
package ads

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class BannerAdManager  private constructor() {

    var adView: AdView? = null
        private set
    private var retried = false

    companion object {
        val instance: BannerAdManager by lazy { BannerAdManager() }
    }

    fun loadBanner(context: Context) {
        if (adView == null) {
            // The view keeps the context from the first call; later contexts are used only for
            // sizing.
            adView = AdView(context).apply {
                adUnitId = "YOUR_BANNER_AD_UNIT_ID"
            }
        }

        if (adView!!.adSize == null) {
            val density = context.resources.displayMetrics.density
            // Width in dp, truncated: for example, 1080 px at density 2.75 gives 392.
            val adWidth = (context.resources.displayMetrics.widthPixels / density).toInt()
            adView!!.setAdSize(
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    context,
                    adWidth
                )
            )
        }

        // Replaced on every call, so only the latest listener is active.
        adView!!.adListener = object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                val errorCode = adError.code
                // Retry once after an internal error
                if (!retried && errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                    retried = true
                    requestAd()
                }
            }
        }

        requestAd()
    }

    fun requestAd() {
        if (adView != null) {
            val adRequest = AdRequest.Builder().build()
            adView!!.loadAd(adRequest)
        }
    }
}
