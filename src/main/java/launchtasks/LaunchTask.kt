package launchtasks

import android.app.Activity
import app.billing.BillingManager
import com.android.billingclient.api.SkuDetails

/**
 * Launches the store's purchase flow for productDetails; the result comes to the manager as a
 * purchases update. kind is the built app's task number (2, launch) and selects nothing.
 */
class LaunchTask(
    private val productDetails: SkuDetails,
    private val manager: BillingManager,
    private val activity: Activity,
    private val kind: Int
) : Runnable {
    override fun run() {
        manager.billingClient!!.launchBillingFlow(activity, productDetails)
    }
}
