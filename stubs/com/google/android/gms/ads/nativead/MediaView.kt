// Stand-in for Google Mobile Ads' MediaView: a FrameLayout holding a native ad's media; draws nothing.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.MediaContent

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private var mediaContent: MediaContent? = null

    fun setMediaContent(mediaContent: MediaContent) {
        this.mediaContent = mediaContent
    }
}
