// Test hook of the Play Billing stand-in: the store holds no purchase and no product unless a
// test puts one here.
package com.android.billingclient.api

object StandInStore {
    /** What a purchases query finds. */
    @JvmField
    val purchases = ArrayList<Purchase>()

    /** What a product-details query can find, matched by sku. */
    @JvmField
    val products = ArrayList<SkuDetails>()

    /** The product of every purchase flow launched. */
    @JvmField
    val launched = ArrayList<SkuDetails>()
}
