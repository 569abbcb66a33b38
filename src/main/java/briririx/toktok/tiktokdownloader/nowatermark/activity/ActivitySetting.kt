/*
 * Settings screen that routes menu taps to history, guide, share, rating, policy and a remove-ads
 * purchase, and shows or hides an ad slot. A flag saved under "tikdown_remove_ads" decides whether
 * ads appear. onCreate reads that flag and preloads an ad, and onResume asks billing for purchases
 * and attaches the ad. The BillingManager callbacks do the rest: onPurchasesUpdated changes the
 * flag through setAdsVisible, and onDisconnected enables buying and caches the product details
 * that the remove-ads tap needs.
 */
package briririx.toktok.tiktokdownloader.nowatermark.activity

import ads.AdContainer
import ads.MaxBannerManager
import ads.NativeAdManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import app.billing.BillingManager
import butterknife.BindView
import butterknife.ButterKnife
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.applovin.mediation.ads.MaxAdView
import dialog.RatingDialog
import app.helpers.FontCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import briririx.toktok.tiktokdownloader.nowatermark.R
import toast.SafeToast
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.ads.SettingPurchaseValidator

class ActivitySetting : AppCompatActivity(), BillingManager.BillingListener {

    @BindView(R.id.ads_containter)
    lateinit var mAdsContainter: FrameLayout

    @BindView(R.id.cl_remove_ads)
    lateinit var mClRemoveAds: ConstraintLayout

    @BindView(R.id.tv_title)
    lateinit var mTvTitle: TextView

    @BindView(R.id.tv_history)
    lateinit var mTvHistory: TextView

    @BindView(R.id.tv_remove_ads)
    lateinit var mTvRemoveAds: TextView

    @BindView(R.id.tv_how_to)
    lateinit var mTvHowTo: TextView

    @BindView(R.id.tv_share_app)
    lateinit var mTvShareApp: TextView

    @BindView(R.id.tv_rate_app)
    lateinit var mTvRateApp: TextView

    @BindView(R.id.tv_policy)
    lateinit var mTvPolicy: TextView

    /**
     * Created in onCreate and again in onResume if null; later callbacks dereference it with !!,
     * so they rely on it being set by then.
     */
    private var billingHelper: BillingManager? = null
    /**
     * In-memory copy of the saved remove-ads flag; setAdsVisible is the only place that changes it
     * after onCreate and writes it back.
     */
    private var adsRemoved: Boolean = false
    /**
     * Stays false until onDisconnected runs; while false, tapping remove-ads does nothing.
     */
    private var canPurchase: Boolean = false
    /**
     * Banner view from the MAX path, kept so onDestroy can destroy it; it stays null on the native
     * path.
     */
    private var ad: MaxAdView? = null
    /**
     * The value 2 selects the MAX banner and any other value, such as 0, selects the native ad
     * path; onCreate overwrites this default from remote config.
     */
    private var adSdkVersion = 2L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        ButterKnife.bind(this)
        FontCache.applyTypeface(mTvTitle, "Poppins-SemiBold.ttf")
        FontCache.applyTypeface(mTvHistory, "Poppins-Regular.ttf")
        FontCache.applyTypeface(mTvRemoveAds, "Poppins-Regular.ttf")
        FontCache.applyTypeface(mTvHowTo, "Poppins-Regular.ttf")
        FontCache.applyTypeface(mTvShareApp, "Poppins-Regular.ttf")
        FontCache.applyTypeface(mTvRateApp, "Poppins-Regular.ttf")
        FontCache.applyTypeface(mTvPolicy, "Poppins-Regular.ttf")

        // The activity is its own BillingListener, so every billing callback below runs against
        // this instance.
        billingHelper = BillingManager(applicationContext, this)

        adSdkVersion = FirebaseRemoteConfig.getInstance().getLong("ad_sdk")

        // DEFAULT_VALUE is 0, the same value as Context.MODE_PRIVATE, and the preferences file is
        // named after the package.
        adsRemoved = applicationContext.getSharedPreferences(applicationContext.packageName,  DEFAULT_VALUE)
            .getBoolean("tikdown_remove_ads", false)
        // Only preloads here; the ad is attached to the container in onResume, which always runs
        // after onCreate.
        if (!adsRemoved) {
            if (adSdkVersion == 2L) {
                val adManager = MaxBannerManager.instance
                adManager.createAdView(applicationContext)
            } else {
                val adManager = NativeAdManager.instance
                adManager.loadNativeAd(applicationContext)
            }
        } else {
            adsContainer.removeAllViews()
        }
    }

    override fun onDestroy() {
        ad?.destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Recreated here if missing, so the !! below cannot see null.
        if (billingHelper == null) {
            billingHelper = BillingManager(applicationContext, this)
        }
        billingHelper!!.run {
            // Purchases are queried only when the helper reports responseCode 0; otherwise the ad
            // state stays as it was saved.
            if (responseCode == 0) {
                queryPurchases()
            }
        }

        if (!adsRemoved) {
            if (adSdkVersion == 2L) {
                val adManager = MaxBannerManager.instance
                // A new banner view is created on every resume and replaces the previous reference
                // in ad.
                ad = adManager.createView(applicationContext)
                MaxBannerManager.instance.attachTo(adsContainer)
            } else {
                try {
                    val adManager = NativeAdManager.instance
                    val adContainer = AdContainer(adsContainer, R.layout.ads_unified_small)
                    adManager.container = adContainer
                    adsContainer.visibility = View.VISIBLE
                    // If a native ad is already loaded it is bound at once; otherwise binding is
                    // posted to the container's queue so it runs on a later main-thread pass.
                    if (adManager.getValidNativeAd() != null) {
                        adManager.bindContainer(applicationContext, adContainer)
                    } else {
                        adsContainer.post { adManager.bindContainer(applicationContext, adContainer) }
                    }
                } catch (e: Exception) {
                }
            }
        } else {
            this.adsContainer.removeAllViews()
        }
    }

    /**
     * Truth table: ads removed and removeAds false restores ads; removeAds true clears the
     * container; ads shown and removeAds false changes nothing. In every case the final flag is
     * saved.
     */
    fun setAdsVisible(removeAds: Boolean) {
        if (adsRemoved && !removeAds) {
            adsRemoved = false

            // Same ad setup as onResume, so restoring ads after a lost purchase needs no new
            // resume.
            if (adSdkVersion == 2L) {
                MaxBannerManager.instance.run {
                    ad = createView(applicationContext)
                    MaxBannerManager.instance.attachTo(adsContainer)
                }
            } else {
                try {
                    val adManager = NativeAdManager.instance
                    val adContainer = AdContainer(adsContainer, R.layout.ads_unified_small)
                    adManager.container = adContainer
                    adsContainer.visibility = View.VISIBLE
                    if (adManager.getValidNativeAd() != null) {
                        adManager.bindContainer(applicationContext, adContainer)
                    } else {
                        adsContainer.post { adManager.bindContainer(applicationContext, adContainer) }
                    }
                } catch (e: Exception) {
                }
            }
        } else if (removeAds) {
            adsRemoved = true
            adsContainer.removeAllViews()
        }
        // apply() writes asynchronously, so the flag survives a restart even if this method runs
        // again before the write finishes.
        val editor = applicationContext.getSharedPreferences(applicationContext.packageName,  DEFAULT_VALUE).edit()
        editor.putBoolean("tikdown_remove_ads", adsRemoved)
        editor.apply()
    }

    override fun onBillingReady() {
    }

    override fun onDisconnected() {
        // Sets canPurchase and refreshes the cached product details here.
        canPurchase = true

        val prefs  = getSharedPreferences(packageName,  DEFAULT_VALUE)
        val lastCheckStatus = prefs.getLong("k_c_p_s", 0)
        // Throttles the product query to once every 360000 ms (6 minutes); for example, if the
        // last save was 5 minutes ago the cached JSON is reused.
        if (System.currentTimeMillis() - lastCheckStatus > 360000L) {
            billingHelper!!.queryInformations(
                listOf("tikdown_remove_ads")
            ) { skuDetailsList ->
                // Cache the product details so the purchase flow can start without a new query
                val skuDetails = skuDetailsList?.firstOrNull()
                // The timestamp is saved only together with valid details, so an empty result lets
                // the next call query again.
                if (skuDetails != null) {
                    getSharedPreferences(packageName, DEFAULT_VALUE).edit()
                        .putString("k_p_json", skuDetails.originalJson)
                        .putLong("k_c_p_s", System.currentTimeMillis())
                        .apply()
                }
            }
        }
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>?) {
        // Both null and empty lists count as "not purchased"; setAdsVisible(false) brings ads back
        // only if they had been removed.
        if (purchases.isNullOrEmpty()) {
            setAdsVisible(false)
        } else {
            setAdsVisible(true)
            val context = applicationContext
            // Copies the helper's current list into an array before the coroutine starts, so the
            // validator gets a fixed snapshot.
            val currentPurchases = billingHelper!!.purchases.toTypedArray()

            // Runs validation on the IO dispatcher so it stays off the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                SettingPurchaseValidator(this@ActivitySetting, context, currentPurchases).validate()
            }
        }
    }

    /**
     * Click handler for the settings rows; each case matches a view id.
     */
    fun onUIAction(view: View) {
        when (view.id) {
            R.id.iv_back -> finish()
            R.id.cl_history -> startActivity(Intent(this, ActivityHistory::class.java))
            R.id.cl_share_app -> {
                val app_to_share = packageName
                //create a new intent for implicit intent.
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share this app to your friend")
                // The shared text is a Play Store link built from this app's own package name.
                val text = "https://play.google.com/store/apps/details?id=$app_to_share"
                shareIntent.putExtra(Intent.EXTRA_TEXT, text)
                shareIntent.type = "text/plain"
                startActivity(shareIntent)
            }
            R.id.cl_policy -> {
                val intent = Intent(this, ActivityTerms::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The extra "tv" with value 2 makes ActivityTerms load the policy page; 1 would
                // load the terms page.
                intent.putExtra("tv", 2)
                startActivity(intent)
            }
            R.id.cl_how_to -> startActivity(Intent(this, ActivityGuide::class.java))
            R.id.cl_remove_ads -> {
                if (canPurchase) {
                    val prefs = getSharedPreferences(packageName, DEFAULT_VALUE)
                    val productJson = prefs.getString("k_p_json", "")
                    // If no product JSON has been cached by onDisconnected, the tap does nothing.
                    if (productJson != "") {
                        try {
                            val billing = billingHelper!!
                            // SkuDetails parses the cached JSON and throws on malformed input; the
                            // catch turns that into a silent no-op.
                            val skuDetails = SkuDetails(productJson!!)
                            billing.launchBillingFlow(this@ActivitySetting, skuDetails)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
            R.id.cl_rate_app -> {
                // Skips the dialog when the activity is finishing or destroyed, because a dialog
                // needs a live window to attach to.
                if (!isFinishing && !isDestroyed) {
                    val ratingDialog = RatingDialog(this)
                    ratingDialog.scheduleRating()
                }
            }
        }
    }

    override fun onPendingPurchase() {
        if (applicationContext != null) {
            // On API 25 (N_MR1) the message goes through SafeToast; on all other versions it uses
            // a plain Toast. Both are centred.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                val toast = SafeToast.make(
                    applicationContext,
                    applicationContext.resources.getText(R.string.purchase_on_pending)
                )
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            } else {
                val toast: Toast = Toast.makeText(
                    applicationContext,
                    R.string.purchase_on_pending,
                    Toast.LENGTH_SHORT
                )
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
        }
    }

    /**
     * Alias for the view bound by ButterKnife; reading it before ButterKnife.bind in onCreate
     * would throw.
     */
    private val adsContainer: FrameLayout
        get() = mAdsContainter

    companion object {
        private const val DEFAULT_VALUE = 0
    }
}
