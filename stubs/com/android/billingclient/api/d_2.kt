// Stand-in for Play Billing's BillingClientStateListener (decompiled name d_2): a is
// onBillingSetupFinished, b onBillingServiceDisconnected.
package com.android.billingclient.api

interface d_2 {
    fun a(billingResult: g_2)

    fun b()
}
