/*
 * Keeps at most one loaded AdMob native ad in a lazy singleton and draws it into whichever
 * AdContainer is bound. Each time an ad is shown, the next load starts. bindContainer and refresh
 * show the cached ad, unless the stored remove-ads preference hides the container, and then call
 * loadNativeAd. loadNativeAd moves the bound container into shownIn and clears it. When the new ad
 * arrives, the old ad is destroyed, readyListener fires, and the new ad is redrawn in shownIn's
 * view if that view is still attached. After a failure, loadFailed makes the next bind hide the
 * container and retry.
 */
package ads

import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener
import com.google.android.gms.ads.nativead.NativeAdOptions

class NativeAdManager {

    private val adUnitId = "YOUR_NATIVE_AD_UNIT_ID"
    private var nativeAd: NativeAd? = null
    private var adLoader: AdLoader? = null
    private var loadFailed = false
    /**
     * Set by bindContainer and cleared to null whenever a load starts.
     */
    var container: AdContainer? = null
    // The container that showed the ad when the current load started; the new ad replaces it there.
    private var shownIn: AdContainer? = null
    // Seconds since the epoch, as every reader compares it.
    var lastLoadTime: Long = 0

    interface NativeAdReadyListener {
        fun onReady()
    }

    var readyListener: NativeAdReadyListener? = null

    fun refresh(context: Context?) {
        val ctn = container
        if (ctn == null || context == null) return

        if (nativeAd != null) {
            val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            // Read from preferences named after the package; a missing key counts as false.
            val removeAds = prefs.getBoolean("tikdown_remove_ads", false)
            if (removeAds) {
                ctn.container.visibility = View.GONE
            } else {
                val renderer = ctn.renderer
                ctn.container.visibility = View.VISIBLE
                renderer.bindAd(nativeAd!!)
                // Starting a load clears the container; the next ad is drawn in this one when it
                // arrives, and no further load starts until bindContainer runs again. If a load is
                // already running, the container is kept.
                loadNativeAd(context)
            }
        } else {
            if (loadFailed) {
                if (ctn.container != null) {
                    ctn.container.removeAllViews()
                    ctn.container.visibility = View.GONE
                    // The listener is notified here as well, once the container is hidden.
                    readyListener?.onReady()
                }
                loadNativeAd(context)
            }
        }
    }

    /**
     * Returns the cached ad only if it has a headline; an ad without one is destroyed and dropped,
     * so the call returns null.
     */
    fun getValidNativeAd(): NativeAd? {
        if (nativeAd != null && nativeAd!!.headline != null) return nativeAd

        nativeAd?.let {
            it.destroy()
            nativeAd = null
        }
        return null
    }

    fun loadNativeAd(context: Context) {
        // The lock covers the isLoading check and the field updates; the load callbacks run later,
        // outside it.
        synchronized(NativeAdManager::class.java) {
            if (adLoader != null && adLoader!!.isLoading) return

            // Cleared so that a later failure is the only thing that sets it again.
            loadFailed = false
            shownIn = container
            container = null

            val listener = OnNativeAdLoadedListener { ad ->
                nativeAd?.destroy()
                nativeAd = ad
                // Whole seconds: 1700000000123 ms becomes 1700000000.
                lastLoadTime = System.currentTimeMillis() / 1000
                readyListener?.onReady()
                // A container that still shows the destroyed ad shows the new one instead.
                val shown = shownIn?.container?.tag as? AdMobNativeAdRenderer
                // Skipped when a container was bound during the load, because refresh below draws
                // the ad there instead.
                if (container == null && shown != null && shown.nativeAdView.parent == shownIn!!.container) shown.bindAd(ad)
                shownIn = null
                // Returns at once unless bindContainer ran during the load.
                refresh(context)
            }

            val options = VideoOptions.Builder().setStartMuted(true).build()
            val nativeAdOptions = NativeAdOptions.Builder().setVideoOptions(options).build()

            // Built only once, so later calls reuse the first call's callbacks, which refresh with
            // the first call's context.
            if (adLoader == null) {
                adLoader = AdLoader.Builder(context, adUnitId)
                    .forNativeAd(listener)
                    .withAdListener(object : AdListener() {
                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            // If a container was bound meanwhile, refresh shows the kept old ad
                            // there, or hides the container when there is none, and then loads
                            // again.
                            loadFailed = true
                            refresh(context)
                        }
                    })
                    .withNativeAdOptions(nativeAdOptions)
                    .build()
            }
            adLoader!!.loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Does the same as refresh, but for the given container; the container is stored even when
     * context is null.
     */
    fun bindContainer(context: Context?, ctn: AdContainer) {
        container = ctn

        if (context == null) return

        if (nativeAd != null) {
            val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            val removeAds = prefs.getBoolean("tikdown_remove_ads", false)
            if (removeAds) {
                ctn.container.visibility = View.GONE
            } else {
                val renderer = ctn.renderer
                ctn.container.visibility = View.VISIBLE
                renderer.bindAd(nativeAd!!)
                loadNativeAd(context)
            }
        } else {
            if (loadFailed) {
                if (ctn.container != null) {
                    ctn.container.removeAllViews()
                    ctn.container.visibility = View.GONE
                    readyListener?.onReady()
                }
                loadNativeAd(context)
            }
        }
    }

    companion object {
        val instance: NativeAdManager by lazy { NativeAdManager() }
    }
}
