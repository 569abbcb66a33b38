package briririx.toktok.tiktokdownloader.nowatermark

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.RatingBar
import android.widget.TextView
import app.helpers.FontCache
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityGuide
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityHistory
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivitySetting
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityTerms
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.StandInStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertNotEquals
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityMain
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The settings screen's rows, the terms and guide screens, the rating dialog and the
 * remove-ads purchase, with the billing stand-in (unpaid unless a test installs the store).
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * The application of the current Robolectric sandbox, which is fresh for each test.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read asks getSharedPreferences again; the app keeps "count", "k_p_json",
     * "k_c_p_s" and "tikdown_remove_ads" in the file named after the package.
     */
    private val prefs get() = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        StandIn.install()
        // Empties the store at the start as well, in case an earlier class left entries in it.
        clearStore()
    }

    /** The store stand-in is process-wide: leave it empty for the other classes. */
    @After
    fun clearStore() {
        StandInStore.purchases.clear()
        StandInStore.products.clear()
        StandInStore.launched.clear()
    }

    /**
     * nextStartedActivity pops one intent from the shadow's queue, so each click is followed by
     * exactly one read; reading in a different order would compare the wrong intents.
     */
    @Test
    fun settingsRowsOpenWhatTheyShould() {
        val setting = openSettings()
        val shadow = shadowOf(setting)

        click(setting, R.id.cl_history)
        assertEquals(ActivityHistory::class.java.name, shadow.nextStartedActivity.component!!.className)

        click(setting, R.id.cl_share_app)
        val share = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}",
            share.getStringExtra(Intent.EXTRA_TEXT))

        click(setting, R.id.cl_policy)
        val policy = shadow.nextStartedActivity
        assertEquals(ActivityTerms::class.java.name, policy.component!!.className)
        // "tv" picks the page, and termsLoadsTheChosenPageAndCloses shows that 2 is the policy
        // page.
        assertEquals(2, policy.getIntExtra("tv", 0))

        click(setting, R.id.cl_how_to)
        assertEquals(ActivityGuide::class.java.name, shadow.nextStartedActivity.component!!.className)

        click(setting, R.id.cl_rate_app)
        // The rating dialog is posted with a delay, so 100 ms of looper time must pass before it
        // exists.
        idle(100)
        assertTrue("no rating dialog", ShadowDialog.getLatestDialog()?.isShowing == true)

        assertFalse(setting.isFinishing)
        click(setting, R.id.iv_back)
        assertTrue(setting.isFinishing)
    }

    @Test
    fun termsLoadsTheChosenPageAndCloses() {
        assertEquals("https://docs.example/terms.html", termsPage(Intent().putExtra("tv", 1)))
        assertEquals("https://docs.example/policy.html", termsPage(Intent().putExtra("tv", 2)))
        // With no extra, nothing is loaded, so lastLoadedUrl stays null.
        assertNull(termsPage(null))

        // The close button reopens settings with FLAG_ACTIVITY_CLEAR_TOP and then finishes the
        // terms screen.
        val terms = Robolectric.buildActivity(ActivityTerms::class.java).setup().get()
        terms.findViewById<View>(R.id.img_clear).performClick()
        val back = shadowOf(terms).nextStartedActivity
        assertEquals(ActivitySetting::class.java.name, back.component!!.className)
        // The flags form a bitmask, so only the CLEAR_TOP bit is tested.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(terms.isFinishing)
    }

    @Test
    fun guideOpensWithItsFontsAndCloses() {
        val guide = Robolectric.buildActivity(ActivityGuide::class.java).setup().get()
        // assertSame checks that the guide reuses the typeface FontCache stored under that asset
        // name, not just an equal font.
        assertSame(FontCache.typefaceCache["Poppins-Light.ttf"], guide.mTvGuideSub2.typeface)
        assertSame(FontCache.typefaceCache["Poppins-Bold.ttf"], guide.mTvTitle.typeface)
        click(guide, R.id.iv_back)
        assertTrue(guide.isFinishing)
    }

    @Test
    fun ratingCountsAndOpensTheStoreAboveThreeStars() {
        val setting = openSettings()
        val shadow = shadowOf(setting)

        click(setting, R.id.cl_rate_app)
        // In a fresh sandbox the counter reads 2 after the first tap, and each later tap adds 1 (3
        // below).
        assertEquals(2, prefs.getInt("count", 0))
        assertNull("shown before 100 ms", ShadowDialog.getLatestDialog())
        idle(100)
        val first = ShadowDialog.getLatestDialog()
        assertTrue(first.isShowing)
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        assertEquals("version $version", first.findViewById<TextView>(R.id.tv_version).text.toString())
        // Setting the rating fires the bar's listener, which closes the dialog; 4 stars is above
        // 3, so the market URL opens.
        first.findViewById<RatingBar>(R.id.rating_bar).rating = 4f
        assertFalse(first.isShowing)
        val store = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${app.packageName}", store.dataString)

        click(setting, R.id.cl_rate_app)
        assertEquals(3, prefs.getInt("count", 0))
        idle(100)
        val second = ShadowDialog.getLatestDialog()
        // This message is kept so the remote-config case below can be compared against it.
        val message = second.findViewById<TextView>(R.id.tv_message).text
        // 3 stars closes the dialog but starts nothing, so the queue stays empty.
        second.findViewById<RatingBar>(R.id.rating_bar).rating = 3f
        assertFalse(second.isShowing)
        assertNull(shadow.nextStartedActivity)

        // The remote value 1 puts the app's own message in place of the layout's.
        FirebaseRemoteConfig.getInstance().setValue("show_df_rt_msg", 1)
        click(setting, R.id.cl_rate_app)
        idle(100)
        assertNotEquals(message, ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_message).text)
        // Puts the value back to 0 so later tests see the layout's message again.
        FirebaseRemoteConfig.getInstance().setValue("show_df_rt_msg", 0)
    }

    @Test
    fun removeAdsWithTheUnpaidStoreLaunchesNothing() {
        // Product details cached by an earlier session: the tap still needs a connected store.
        prefs.edit().putString("k_p_json", PRODUCT).commit()
        // No billing service resolves here, so the cached details alone cannot start a flow.
        val setting = openSettings()

        click(setting, R.id.cl_remove_ads)
        settle()

        assertTrue(StandInStore.launched.isEmpty())
        assertFalse(prefs.getBoolean("tikdown_remove_ads", false))
        assertAdsOn(setting)

        // The main screen's premium icon takes the same unpaid road.
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        click(main, R.id.iv_premium)
        settle()
        assertTrue(StandInStore.launched.isEmpty())
        // The premium icon stays visible because nothing was bought.
        assertEquals(View.VISIBLE, main.mIvPremium.visibility)
    }

    @Test
    fun unverifiedAndPendingPurchasesAreNotKept() {
        // Lets the billing client bind, so the queued purchases are queried when settings opens.
        storeInstalled()
        StandInStore.purchases.add(Purchase(PURCHASE, "c2lnbmF0dXJl"))
        // The stub reports purchaseState 4 as PENDING; this copy also has an empty signature.
        StandInStore.purchases.add(Purchase(PURCHASE.replace("\"purchaseState\":0", "\"purchaseState\":4"), ""))
        val setting = openSettings()

        // The pending one only tells the user; neither removes the ads.
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.purchase_on_pending), ShadowToast.getTextOfLatestToast())
        // The key is written as false, not left absent.
        assertTrue(prefs.contains("tikdown_remove_ads"))
        assertFalse(prefs.getBoolean("tikdown_remove_ads", true))
        assertAdsOn(setting)
    }

    @Test
    fun productDetailsAreQueriedAtMostEverySixMinutes() {
        storeInstalled()
        StandInStore.products.add(SkuDetails(PRODUCT))

        // The last query was 5 minutes ago, which is inside the window, so no query runs, no
        // details are cached and the tap has nothing to launch.
        prefs.edit().putLong("k_c_p_s", System.currentTimeMillis() - 5 * 60_000L).commit()
        var setting = openSettings()
        assertNull(prefs.getString("k_p_json", null))
        click(setting, R.id.cl_remove_ads)
        settle()
        assertTrue(StandInStore.launched.isEmpty())

        val before = System.currentTimeMillis()
        // 7 minutes ago is past the window, so the query runs, caches PRODUCT and stamps k_c_p_s
        // with the current time (at least before).
        prefs.edit().putLong("k_c_p_s", before - 7 * 60_000L).commit()
        setting = openSettings()
        assertEquals(PRODUCT, prefs.getString("k_p_json", null))
        assertTrue(prefs.getLong("k_c_p_s", 0) >= before)
        click(setting, R.id.cl_remove_ads)
        settle()
        // The launch records the matching SkuDetails, and its sku is the product id.
        assertEquals(listOf("tikdown_remove_ads"), StandInStore.launched.map { it.sku })
        // The stand-in's flow ends cancelled: the ads stay.
        assertFalse(prefs.getBoolean("tikdown_remove_ads", false))
    }

    private fun openSettings(): ActivitySetting {
        // setup() runs create, start, postCreate, resume and visible; settle then lets the billing
        // connection and ad loads report back.
        val setting = Robolectric.buildActivity(ActivitySetting::class.java).setup().get()
        settle()
        return setting
    }

    private fun termsPage(intent: Intent?): String? {
        val controller = if (intent == null) Robolectric.buildActivity(ActivityTerms::class.java)
        else Robolectric.buildActivity(ActivityTerms::class.java, intent.setClass(app, ActivityTerms::class.java))
        val terms = controller.setup().get()
        // The WebView shadow records the last URL given to loadUrl, and gives null when there was
        // none.
        return shadowOf(terms.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
    }

    /** The Play store's billing service, as an installed store offers it. */
    private fun storeInstalled() {
        val info = ResolveInfo()
        info.serviceInfo = ServiceInfo()
        info.serviceInfo.packageName = "com.android.vending"
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService"
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        // Without this entry the bind intent resolves to nothing, which is the unpaid case of
        // removeAdsWithTheUnpaidStoreLaunchesNothing.
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, info)
    }

    private fun assertAdsOn(setting: ActivitySetting) {
        val ads = setting.findViewById<FrameLayout>(R.id.ads_containter)
        assertEquals(View.VISIBLE, ads.visibility)
        // A child in the container means a banner view was added to it, not just that the
        // container is shown.
        assertNotNull("no ad in the container", ads.getChildAt(0))
    }

    private fun click(activity: Activity, id: Int) {
        // performClick returns true only when a click listener ran, so this also checks that the
        // view is wired.
        assertTrue(activity.findViewById<View>(id).performClick())
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due in that
     * time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the stand-ins' answers (billing, ads) and background work land. */
    private fun settle() {
        // Each of the 10 rounds gives 100 ms of looper time and 20 ms of real time, so work on
        // other threads can post results back between rounds.
        repeat(10) {
            idle(100)
            Thread.sleep(20)
        }
    }

    companion object {
        const val PRODUCT = """{"productId":"tikdown_remove_ads","type":"inapp"}"""
        /**
         * purchaseState 0 makes the stub report PURCHASED; acknowledged is false.
         */
        const val PURCHASE = """{"productId":"tikdown_remove_ads","purchaseToken":"t1","purchaseState":0,"acknowledged":false}"""
    }
}
