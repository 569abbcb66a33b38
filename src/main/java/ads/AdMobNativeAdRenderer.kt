/*
 * Binds a loaded AdMob native ad into a NativeAdView whose child views are looked up once by id.
 * The init block registers each asset view with the NativeAdView; bindAd then fills text, icon,
 * price, rating and media, hiding views whose asset is missing, picks the call-to-action
 * background from the Remote Config key "btn_ad_bg", and finally hands the ad to setNativeAd. The
 * layout must contain the ids used in init, since bindAd casts these views without checks.
 */
package ads

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import briririx.toktok.tiktokdownloader.nowatermark.R

class AdMobNativeAdRenderer(val nativeAdView: NativeAdView) : NativeAdRenderer() {

    init {
        // Raised so the attribution label draws above the media and other children that may
        // overlap it.
        nativeAdView.findViewById<View>(R.id.ad_attribution).bringToFront()
        // Registering asset views lets the SDK tie clicks and impressions to them; bindAd reads
        // them back through these properties.
        nativeAdView.mediaView = nativeAdView.findViewById(R.id.ad_media)
        nativeAdView.headlineView = nativeAdView.findViewById(R.id.ad_headline)
        nativeAdView.bodyView = nativeAdView.findViewById(R.id.ad_body)
        nativeAdView.callToActionView = nativeAdView.findViewById(R.id.ad_call_to_action)
        nativeAdView.iconView = nativeAdView.findViewById(R.id.ad_app_icon)
        nativeAdView.priceView = nativeAdView.findViewById(R.id.ad_price)
        nativeAdView.starRatingView = nativeAdView.findViewById(R.id.ad_stars)
    }

    fun bindAd(nativeAd: NativeAd) {
        val headingView = nativeAdView.headlineView as TextView?
        if (nativeAd.headline != null) headingView!!.text = nativeAd.headline
        if (nativeAd.body != null) {
            if (nativeAdView.bodyView != null) {
                nativeAdView.bodyView!!.visibility = View.VISIBLE
                (nativeAdView.bodyView as TextView).text = nativeAd.body
            }
        } else nativeAdView.bodyView?.visibility = View.INVISIBLE

        val option = FirebaseRemoteConfig.getInstance().getLong("btn_ad_bg")
        val buttonView = nativeAdView.callToActionView as Button
        buttonView.text = nativeAd.callToAction
        // Values 0 to 3 each pick a drawable; any other value keeps the background from the
        // layout.
        if (option == 0L) {
            buttonView.setBackgroundResource(R.drawable.btn_function_selector)
        } else if (option == 1L) {
            buttonView.setBackgroundResource(R.drawable.btn_ads_selector)
        } else if (option == 2L) {
            buttonView.setBackgroundResource(R.drawable.bg_ad_btn_install)
        } else if (option == 3L) {
            buttonView.setBackgroundResource(R.drawable.bg_ad_btn_install_red)
        }

        val icon = nativeAd.icon
        if (icon == null) {
            nativeAdView.iconView?.visibility = View.INVISIBLE
        } else {
            (nativeAdView.iconView as ImageView).setImageDrawable(icon.drawable)
            nativeAdView.iconView?.visibility = View.VISIBLE
        }

        val priceView = nativeAdView.priceView
        if (priceView != null) {
            if (nativeAd.price == null) priceView.visibility = View.INVISIBLE
            else {
                priceView.visibility = View.VISIBLE
                (priceView as TextView).text = nativeAd.price
            }
        }

        val star = nativeAdView.starRatingView
        if (star != null) {
            if (nativeAd.starRating == null) {
                // GONE removes the rating's space; a rating of exactly 0 is handled the same as a
                // missing one.
                star.visibility = View.GONE
            } else {
                val y = nativeAd.starRating!!.toFloat()
                if (y == 0f) star.visibility = View.GONE
                else {
                    (star as RatingBar).rating = nativeAd.starRating!!.toFloat()
                    star.visibility = View.VISIBLE
                }
            }
        }


        // Media is bound only when the ad has media content and the layout has a media view.
        if (nativeAd.mediaContent != null && nativeAdView.mediaView != null) {
            nativeAdView.mediaView!!.visibility = View.VISIBLE
            val mediaContent = nativeAd.mediaContent!!
            nativeAdView.mediaView!!.setMediaContent(mediaContent)
            val vc = mediaContent.videoController
            // The lifecycle callback only calls the base onVideoEnd.
            vc.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
                override fun onVideoEnd() {
                    super.onVideoEnd()
                }
            }
        }

        // Called last, after every asset view is filled, to attach the ad to the view.
        nativeAdView.setNativeAd(nativeAd)

    }

}
