package briririx.toktok.tiktokdownloader.nowatermark.activity

import ads.AdClosedListener

/**
 * Handed to the AdMob interstitial; closing needs no follow-up.
 */
class SecondAdCloseListener : AdClosedListener {
    override fun onAdClosed() {
    }
}
