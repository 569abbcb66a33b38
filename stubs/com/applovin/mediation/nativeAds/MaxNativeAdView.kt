// Stand-in for AppLovin MAX's MaxNativeAdView: a FrameLayout holding the binder's layout.
package com.applovin.mediation.nativeAds

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

class MaxNativeAdView(binder: MaxNativeAdViewBinder, context: Context) : FrameLayout(context) {

    init {
        LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true)
    }

    internal val titleTextView: TextView? = findViewById(binder.titleTextViewId)
    internal val bodyTextView: TextView? = findViewById(binder.bodyTextViewId)
    internal val advertiserTextView: TextView? = findViewById(binder.advertiserTextViewId)
    internal val callToActionButton: TextView? = findViewById(binder.callToActionButtonId)
}
