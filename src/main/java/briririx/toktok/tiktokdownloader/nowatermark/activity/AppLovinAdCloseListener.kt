/*
 * AppLovin interstitial close callback used by ActivityPlay; closing does nothing.
 */
package briririx.toktok.tiktokdownloader.nowatermark.activity

import ads.AdClosedListener

class AppLovinAdCloseListener : AdClosedListener {
    override fun onAdClosed() {
    }
}
