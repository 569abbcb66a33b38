package ads

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAdView
import briririx.toktok.tiktokdownloader.nowatermark.R

/**
 * Wraps a FrameLayout and the native ad layout inflated into it. The default layout is
 * R.layout.ads_unified.
 */
class AdContainer {
    @JvmField
    val container: FrameLayout
    private val layoutRes: Int

    constructor(container: FrameLayout) : this(container, R.layout.ads_unified)

    constructor(container: FrameLayout, layoutRes: Int) {
        this.container = container
        this.layoutRes = layoutRes
    }

    /**
     * The renderer is cached in the container's tag, so the layout is inflated once per container
     * while its view stays there; once the container has been emptied, it is inflated again.
     * The tag must be null or a NativeAdRenderer.
     */
    val renderer: AdMobNativeAdRenderer
        get() {
            val tag = container.tag as NativeAdRenderer?
            val binder: AdMobNativeAdRenderer

            if (tag is AdMobNativeAdRenderer && tag.nativeAdView.parent == container) {
                binder = tag
            } else {
                container.removeAllViews()
                val inflater = container.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // Inflated without attaching, so the parent's layout params apply, then added by
                // hand.
                val adView = inflater.inflate(layoutRes, container, false) as NativeAdView
                container.addView(adView)
                binder = AdMobNativeAdRenderer(adView)
                container.tag = binder
            }
            return binder
        }
}
