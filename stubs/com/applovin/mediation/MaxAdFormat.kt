// Stand-in for AppLovin MAX's MaxAdFormat.
package com.applovin.mediation

class MaxAdFormat private constructor() {
    companion object {
        @JvmField
        val MREC = MaxAdFormat()
    }
}
