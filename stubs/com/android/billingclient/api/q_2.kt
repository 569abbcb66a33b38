// Stand-in for Play Billing's table of fixed BillingResults (decompiled name q_2) that a connection
// attempt answers with.
package com.android.billingclient.api

object q_2 {
    /** BILLING_UNAVAILABLE: the store's billing service was not found or could not be bound. */
    @JvmField
    val c = g_2(3)

    /** DEVELOPER_ERROR: the client is already connecting. */
    @JvmField
    val d = g_2(5)

    /** OK: the client is already connected. */
    @JvmField
    val j = g_2(0)

    /** SERVICE_DISCONNECTED: the client was closed and can't be reused. */
    @JvmField
    val k = g_2(-1)

    /** OK: the service connected. */
    @JvmField
    val l = g_2(0)
}
