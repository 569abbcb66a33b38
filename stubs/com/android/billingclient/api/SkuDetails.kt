// Stand-in for Play Billing's SkuDetails: a product's details as the store's JSON.
package com.android.billingclient.api

import org.json.JSONObject

class SkuDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)

    val sku: String
        get() = json.optString("productId")
}
