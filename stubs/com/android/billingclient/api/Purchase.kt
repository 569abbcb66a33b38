// Stand-in for Play Billing's Purchase: reads the purchase JSON the store signed.
package com.android.billingclient.api

import org.json.JSONObject

/**
 * a is the original JSON, b its signature and c the parsed JSON. a() is the purchase state:
 * 2 (PENDING) when the JSON's purchaseState is 4, otherwise 1 (PURCHASED).
 */
class Purchase(@JvmField val a: String, @JvmField val b: String) {
    @JvmField
    val c = JSONObject(a)

    val originalJson: String
        get() = a

    val purchaseToken: String
        get() = c.optString("token", c.optString("purchaseToken"))

    val skus: ArrayList<String>
        get() {
            val list = ArrayList<String>()
            val ids = c.optJSONArray("productIds")
            if (ids != null) {
                for (i in 0 until ids.length()) list.add(ids.optString(i))
            } else if (c.has("productId")) {
                list.add(c.optString("productId"))
            }
            return list
        }

    fun a(): Int = if (c.optInt("purchaseState", 1) == 4) 2 else 1
}
