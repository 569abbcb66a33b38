// Stand-in for a decompiled Play Billing helper (r_2) that the splash screen calls on its window's
// view when it is destroyed; the stand-in has nothing to release.
package com.android.billingclient.api

import android.view.View

object r_2 {
    @JvmStatic
    fun f(view: View) {
    }
}
