/*
 * Loads one AppLovin MAX native ad at a time and renders it into a FrameLayout, hiding it when the
 * shared-preferences flag "tikdown_remove_ads" is set. loadAd builds a new loader; its load and
 * failure callbacks go through updateAdView, which draws into adContainer if renderAd has
 * registered one, or after a failure hides the container, notifies refreshListener and starts
 * another load. renderAd is the entry point for a screen: it records the container and either
 * draws the held ad or, after a failure, retries. loadAd resets adContainer, so a container must
 * be passed to renderAd again after each new load starts.
 */
package ads

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import briririx.toktok.tiktokdownloader.nowatermark.R

class NativeAdHelper {
    val adUnitId = "YOUR_APPLOVIN_NATIVE_AD_UNIT_ID"
    /**
     * Replaced on each loadAd; renderAd and the release of an old ad use whichever loader is
     * current.
     */
    lateinit var nativeAdLoader: MaxNativeAdLoader
    var nativeAd: MaxAd? = null
    /**
     * Set by the failure callback and cleared when a new load starts; it decides whether
     * updateAdView and renderAd retry.
     */
    var loadFailed = false
    var adContainer: FrameLayout? = null
    var refreshListener: AdRefreshListener? = null
    // Seconds since the epoch when the last ad arrived.
    var lastLoadTime = 0L

    /**
     * Called when a failed ad's container is hidden and a reload begins.
     */
    interface AdRefreshListener { fun onAdRefreshed() }

    companion object {
        @get:JvmName("lazyInstance")
        private val instance by lazy { NativeAdHelper() }

        @JvmStatic
        fun getInstance(): NativeAdHelper{ return NativeAdHelper.instance }

        @JvmStatic
        fun updateAdView(helper: NativeAdHelper,context: Context?) {
            val adView = helper.adContainer
            // Nothing happens without a registered container, as is the case after loadAd resets
            // it and before renderAd runs.
            if (adView != null && context != null) {
                if (helper.nativeAd != null) {
                    // Preferences file named after the package; a missing flag counts as ads
                    // allowed.
                    val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
                    val isRemoveAds = prefs.getBoolean("tikdown_remove_ads",false)
                    if(!isRemoveAds){
                        helper.renderAd(context,adView)
                    }else {
                        adView.visibility = View.GONE
                    }
                } else if (helper.loadFailed) {
                    adView.visibility = View.GONE
                    helper.refreshListener?.onAdRefreshed()
                    helper.loadAd(context)
                }
            }
        }
    }

    fun loadAd(context: Context) {
        // Locks on the class object, so loads from any instance are serialized while the loader is
        // swapped; callbacks arrive later, outside the lock.
        synchronized(NativeAdHelper::class.java) {
            loadFailed = false
            adContainer = null
            nativeAdLoader = MaxNativeAdLoader(adUnitId, context)
            nativeAdLoader.setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    // The previous ad is released before the new one is stored, so at most one ad
                    // is held.
                    nativeAd?.let { oldAd -> nativeAdLoader.destroy(oldAd) }
                    nativeAd = ad
                    lastLoadTime = System.currentTimeMillis() / 1000
                    updateAdView(this@NativeAdHelper,context)
                }

                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                    loadFailed = true
                    updateAdView(this@NativeAdHelper,context)
                }

                override fun onNativeAdClicked(ad: MaxAd) {

                }
            })
            nativeAdLoader.loadAd()
        }
    }

    fun renderAd(context: Context?, adView: FrameLayout) {
        // Stored before the context check, so a later load callback can draw into this container
        // even when context is null now.
        adContainer = adView
        if (context == null) return
        nativeAd?.let { ad ->
            val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            val isRemoveAds = prefs.getBoolean("tikdown_remove_ads",false)
            if(!isRemoveAds){
                val binder = MaxNativeAdViewBinder.Builder(R.layout.native_custom_ad_view)
                    .setTitleTextViewId(R.id.title_text_view)
                    .setBodyTextViewId(R.id.body_text_view)
                    .setAdvertiserTextViewId(R.id.advertiser_textView)
                    .setIconImageViewId(R.id.icon_image_view)
                    .setMediaContentViewGroupId(R.id.media_view_container)
                    .setOptionsContentViewGroupId(R.id.ad_options_view)
                    .setCallToActionButtonId(R.id.cta_button)
                    .build()

                val nativeAdView = MaxNativeAdView(binder, context)
                // The ad's assets are filled into the new view before it is attached.
                nativeAdLoader.render(nativeAdView, ad)

                // The container shows one ad: a view rendered by an earlier call is replaced.
                adContainer!!.removeAllViews()
                adContainer!!.addView(nativeAdView)
                adContainer!!.visibility = View.VISIBLE
            }else{
                adContainer!!.visibility = View.GONE
            }
        } ?: run {
            if (loadFailed) {
                adView.removeAllViews()
                adContainer!!.visibility = View.GONE
                refreshListener?.onAdRefreshed()
                loadAd(context)
            }
        }
    }

}
