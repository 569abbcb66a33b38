// Stand-in for AppLovin MAX's MaxNativeAdViewBinder: a native ad layout and the ids of its views.
package com.applovin.mediation.nativeAds

class MaxNativeAdViewBinder private constructor(builder: Builder) {
    internal val layoutResourceId = builder.layoutResourceId
    internal val titleTextViewId = builder.titleTextViewId
    internal val bodyTextViewId = builder.bodyTextViewId
    internal val advertiserTextViewId = builder.advertiserTextViewId
    internal val callToActionButtonId = builder.callToActionButtonId

    class Builder(internal val layoutResourceId: Int) {
        internal var titleTextViewId = 0
        internal var bodyTextViewId = 0
        internal var advertiserTextViewId = 0
        internal var callToActionButtonId = 0

        fun setTitleTextViewId(id: Int) = apply { titleTextViewId = id }

        fun setBodyTextViewId(id: Int) = apply { bodyTextViewId = id }

        fun setAdvertiserTextViewId(id: Int) = apply { advertiserTextViewId = id }

        fun setCallToActionButtonId(id: Int) = apply { callToActionButtonId = id }

        // The icon, media and options views are left as the layout has them.
        fun setIconImageViewId(id: Int) = this

        fun setMediaContentViewGroupId(id: Int) = this

        fun setOptionsContentViewGroupId(id: Int) = this

        fun build() = MaxNativeAdViewBinder(this)
    }
}
