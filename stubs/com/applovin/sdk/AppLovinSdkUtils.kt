// Stand-in for AppLovin's AppLovinSdkUtils: unit and device-class helpers from the display metrics.
package com.applovin.sdk

import android.content.Context
import kotlin.math.min
import kotlin.math.roundToInt

object AppLovinSdkUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    /** A screen whose shorter side is at least 600 dp. */
    @JvmStatic
    fun isTablet(context: Context): Boolean {
        val metrics = context.resources.displayMetrics
        return min(metrics.widthPixels, metrics.heightPixels) / metrics.density >= 600
    }
}
