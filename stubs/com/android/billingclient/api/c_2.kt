// Stand-in for Play Billing's BillingClient implementation (decompiled name c_2). BillingManager
// drives its connection through a, b, d, e, g and a(); no store is reached, and queries answer
// from StandInStore. Every callback comes on the main thread after the call returns.
package com.android.billingclient.api

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/**
 * a is the connection state (0 disconnected, 1 connecting, 2 connected, 3 closed), b the library
 * version sent to the store, d the purchases-updated broadcast manager, e the application context
 * and g the service connection of the current bind.
 */
class c_2(enablePendingPurchases: Boolean, context: Context?, private val listener: h_2) {
    @JvmField
    var a = 0

    @JvmField
    val b = "4.0.0"

    @JvmField
    val e: Context = context!!.applicationContext

    @JvmField
    val d = BillingBroadcastManager(e, listener)

    lateinit var g: n_2

    private val main = Handler(Looper.getMainLooper())

    /** isReady */
    fun a(): Boolean = a == 2

    /** No store UI opens, so the flow ends with USER_CANCELED and no purchase. */
    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails): g_2 {
        StandInStore.launched.add(skuDetails)
        main.post { listener.a(g_2(1), null) }
        return g_2(0)
    }

    fun querySkuDetailsAsync(skus: List<String>, onResult: (g_2, List<SkuDetails>?) -> Unit) {
        val found = StandInStore.products.filter { it.sku in skus }
        main.post { onResult(g_2(0), found) }
    }

    fun queryPurchasesAsync(onResult: (g_2, List<Purchase>) -> Unit) {
        val found = ArrayList(StandInStore.purchases)
        main.post { onResult(g_2(0), found) }
    }

    fun acknowledgePurchase(purchaseToken: String, onResult: (g_2) -> Unit) {
        main.post { onResult(g_2(0)) }
    }
}

/** a is the context the receiver is registered on and b the receiver. */
class BillingBroadcastManager(@JvmField val a: Context, listener: h_2) {
    @JvmField
    val b = PurchasesUpdatedReceiver(this, listener)
}

/**
 * b is true once registered; c is its manager. A purchases-updated broadcast reports what the store
 * holds.
 */
class PurchasesUpdatedReceiver(
    @JvmField val c: BillingBroadcastManager,
    private val listener: h_2
) : BroadcastReceiver() {
    @JvmField
    var b = false

    override fun onReceive(context: Context, intent: Intent) {
        listener.a(g_2(0), ArrayList(StandInStore.purchases))
    }
}
