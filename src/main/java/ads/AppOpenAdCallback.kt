/*
 * Full-screen callback for an app-open ad that keeps AppOpenManager.isShowingAd in step with the
 * ad on screen and, on dismissal, drops the used ad and fetches another.
 */
package ads

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import briririx.toktok.tiktokdownloader.nowatermark.ads.AppOpenManager

class AppOpenAdCallback(private val appOpenManager: AppOpenManager) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        // The used ad is dropped before fetchAd requests a replacement.
        appOpenManager.appOpenAd = null
        AppOpenManager.isShowingAd = false

        appOpenManager.fetchAd()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
    }

    override fun onAdShowedFullScreenContent() {
        AppOpenManager.isShowingAd = true
    }
}
