package purchasetasks

import app.billing.BillingManager
import com.android.billingclient.api.Purchase

/**
 * Acknowledges purchase with the store, so it is not refunded. kind is the built app's task number
 * (2, acknowledge) and selects nothing.
 */
class PurchaseTask(
    private val purchase: Purchase,
    private val manager: BillingManager,
    private val kind: Int
) : Runnable {
    override fun run() {
        manager.billingClient!!.acknowledgePurchase(purchase.purchaseToken, manager.state)
    }
}
