// Stand-in for Play Billing's PurchasesUpdatedListener (decompiled name h_2): a is
// onPurchasesUpdated.
package com.android.billingclient.api

interface h_2 {
    fun a(billingResult: g_2, purchaseList: List<Purchase>?)
}
