// Stand-in for Play Billing's internal logging helper (zzb); BillingManager reads a and ignores it.
package com.google.android.gms.internal.play_billing

object zzb {
    @JvmField
    val a = "BillingClient"
}
