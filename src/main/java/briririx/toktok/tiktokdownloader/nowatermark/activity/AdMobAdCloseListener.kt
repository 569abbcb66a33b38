/*
 * AdMob interstitial close callback used by ActivityPlay; closing does nothing.
 */
package briririx.toktok.tiktokdownloader.nowatermark.activity

import ads.AdClosedListener

class AdMobAdCloseListener : AdClosedListener {
    override fun onAdClosed() {
    }
}
