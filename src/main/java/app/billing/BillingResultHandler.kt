package app.billing

import com.android.billingclient.api.SkuDetails

/**
 * Queries the store's details of the in-app products skus and hands the list to onDetails. Run it
 * through BillingManager.executeServiceRequest, so it runs only on a live connection.
 */
class BillingResultHandler(
    private val skus: List<String>,
    private val manager: BillingManager,
    private val onDetails: (List<SkuDetails>?) -> Unit
) : Runnable {
    override fun run() {
        manager.billingClient!!.querySkuDetailsAsync(skus) { _, skuDetailsList ->
            onDetails(skuDetailsList)
        }
    }
}
