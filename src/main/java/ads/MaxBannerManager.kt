/*
 * Builds, loads and attaches one MAX banner view kept by a lazy singleton. createView builds a
 * fresh view through createAdView, loads it and returns it, and attachTo puts the current view
 * into a container. adView must be created before attachTo or loadAd is called, or the lateinit
 * access throws. The retried flag is shared by every view the singleton creates and is only ever
 * set to true, so at most one retry happens in the singleton's life.
 */
package ads

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import briririx.toktok.tiktokdownloader.nowatermark.R

class MaxBannerManager private constructor() {

    private lateinit var adView: MaxAdView
    private var retried = false

    companion object {
        val instance: MaxBannerManager by lazy { MaxBannerManager() }
    }

    fun createView(context: Context): MaxAdView {
        createAdView(context)
        loadAd()
        return adView
    }

    fun attachTo(viewGroup: ViewGroup) {
        // Emptied first so the container holds only the banner.
        viewGroup.removeAllViews()
        // ViewGroup.addView rejects a child that already has a parent, so the view must be
        // detached before it moves elsewhere.
        viewGroup.addView(adView)
    }

    /**
     * Each call replaces the previous view, which is destroyed. A view that is already attached
     * stays in its parent.
     */
    fun createAdView(context: Context) {
        // The old view is destroyed before the field is overwritten.
        if (::adView.isInitialized) adView.destroy()
        adView = MaxAdView("YOUR_MAX_BANNER_AD_UNIT_ID", context)

        // 90 dp on tablets and 50 dp otherwise; for example, 50 dp at density 3 is 150 px.
        val heightDp = if (AppLovinSdkUtils.isTablet(context)) 90 else 50
        val heightPx = AppLovinSdkUtils.dpToPx(context, heightDp)

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            heightPx
        )
        // setMargins takes pixels, so this top gap is 6 px whatever the density.
        params.setMargins(0, 6, 0, 0)
        adView.layoutParams = params

        adView.setBackgroundColor(
            ContextCompat.getColor(context, R.color.color_text_gray)
        )

        adView.setListener(object : MaxAdViewAdListener {
            override fun onAdLoaded(maxAd: MaxAd) {}

            // A null error gives a null code and no retry.
            override fun onAdLoadFailed(adUnitId: String, error: MaxError?) {
                val errorCode = error?.code
                // Retry once when loading fails with code -1000
                if (!retried && errorCode == -1000) {
                    retried = true
                    loadAd()
                }
            }

            override fun onAdClicked(maxAd: MaxAd) {}
            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
            override fun onAdDisplayed(ad: MaxAd) {}
            override fun onAdHidden(ad: MaxAd) {}
            override fun onAdExpanded(ad: MaxAd) {}
            override fun onAdCollapsed(ad: MaxAd) {}
        })

        loadAd()
    }

    fun loadAd() {
        adView.loadAd()
    }
}
