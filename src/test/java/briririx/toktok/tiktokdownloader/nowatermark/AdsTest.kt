package briririx.toktok.tiktokdownloader.nowatermark

import ads.AdClosedListener
import ads.AdContainer
import ads.AdMobInterstitialManager
import ads.AppOpenAdCallback
import ads.AppLovinInterstitialListener
import ads.AppLovinInterstitialManager
import ads.NativeAdHelper
import ads.NativeAdManager
import android.app.Application
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RatingBar
import android.widget.TextView
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityHistory
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityMain
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivitySetting
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivitySplash
import briririx.toktok.tiktokdownloader.nowatermark.ads.AppOpenManager
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import kotlin.reflect.KMutableProperty0
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Ads: the main screen's native ad and its removal for both networks the remote
 * "ad_sdk" picks, the native renderer's rules, the interval rules, and the app-open ad.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class AdsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val config = FirebaseRemoteConfig.getInstance()
    private val keys = listOf(
        "ad_sdk", "btn_ad_bg", "ads_after_main_check", "adnative_interval",
        "p_interval", "p_t_share_interval", "p_t_af_click"
    )

    /** The app's clock in seconds, as the ad managers read it. */
    private val now get() = System.currentTimeMillis() / 1000

    @Before
    fun setUp() {
        StandIn.install()
        keys.forEach { config.setValue(it, 0) }
    }

    @After
    fun tearDown() {
        keys.forEach { config.setValue(it, 0) }
    }

    @Test
    fun mainScreenAdMobNativeAdIsShownAndRemoved() = mainScreenAd(0L, R.id.ad_headline)

    @Test
    fun mainScreenMaxNativeAdIsShownAndRemoved() = mainScreenAd(2L, R.id.title_text_view)

    /** On resume the ad of network [sdk] is bound into fl_custom_ads; removal empties it and hides the icon. */
    private fun mainScreenAd(sdk: Long, headline: Int) {
        val main = launchMain(sdk)
        val container = main.findViewById<FrameLayout>(R.id.fl_custom_ads)
        assertBound(container, headline)
        assertEquals(View.VISIBLE, main.mIvPremium.visibility)
        if (sdk == 2L) assertTrue(AppLovinInterstitialManager.getInstance().interstitialAd!!.isReady)
        else assertNotNull(AdMobInterstitialManager.instance.interstitialAd)

        main.updateAdsVisibility(true)
        settle()
        assertEquals(0, container.childCount)
        assertEquals(View.GONE, main.mIvPremium.visibility)
        assertTrue(prefs().getBoolean("tikdown_remove_ads", false))

        main.updateAdsVisibility(false)
        settle()
        assertBound(container, headline)
        assertEquals(View.VISIBLE, main.mIvPremium.visibility)
        assertFalse(prefs().getBoolean("tikdown_remove_ads", true))
    }

    @Test
    fun historyAndSettingsEndWithTheirAdUnlessAdsAreRemoved() {
        screenAds(0L, R.id.ad_headline)
        screenAds(2L, R.id.title_text_view)
    }

    /**
     * Opened from the main screen as the app opens them, history binds the native ad of network [sdk] into
     * fl_custom_ads, settings its small AdMob native ad or the MAX banner into ads_containter;
     * with tikdown_remove_ads set both stay empty. The flag ends false: NativeAdManager's loader
     * keeps the context it was built with, and with it that test's preferences.
     */
    private fun screenAds(sdk: Long, headline: Int) {
        config.setValue("ad_sdk", sdk)
        for (removed in listOf(true, false)) {
            prefs().edit().putBoolean("tikdown_remove_ads", removed).commit()
            Robolectric.buildActivity(ActivityMain::class.java).setup()
            val history = Robolectric.buildActivity(ActivityHistory::class.java).setup().get()
                .findViewById<FrameLayout>(R.id.fl_custom_ads)
            val setting = Robolectric.buildActivity(ActivitySetting::class.java).setup().get()
                .findViewById<FrameLayout>(R.id.ads_containter)
            settle()
            if (removed) {
                assertEquals("ad_sdk $sdk, ads removed", 0, history.childCount + setting.childCount)
                continue
            }
            assertBound(history, headline)
            if (sdk == 2L) assertTrue(setting.getChildAt(0) is MaxAdView)
            else {
                assertBound(setting, R.id.ad_headline)
                // ads_unified_small: the media fills a 72 dp frame (ads_unified gives it 150 dp).
                assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, setting.findViewById<View>(R.id.ad_media).layoutParams.height)
            }
        }
    }

    @Test
    fun rendererPicksButtonBackgroundAndHidesMissingAssets() {
        val binder = AdContainer(FrameLayout(app), R.layout.ads_unified_small).renderer
        val view = binder.nativeAdView
        val full = NativeAd("Title", "Body", "Go", NativeAd.Image(ColorDrawable()), "Free", 4.5)
        val assets = listOf(view.bodyView, view.iconView, view.priceView, view.starRatingView)
        binder.bindAd(full)
        assertEquals("Title", (view.headlineView as TextView).text)
        assertEquals("Body", (view.bodyView as TextView).text)
        assertEquals("Free", (view.priceView as TextView).text)
        assertEquals(4.5f, (view.starRatingView as RatingBar).rating, 0f)
        assets.forEach { assertEquals(View.VISIBLE, it!!.visibility) }

        binder.bindAd(NativeAd(headline = "Bare", callToAction = "Go", starRating = 0.0))
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.GONE), assets.map { it!!.visibility })
        binder.bindAd(full)
        binder.bindAd(NativeAd(headline = "Bare", callToAction = "Go"))
        assertEquals(View.GONE, view.starRatingView!!.visibility)

        for ((option, drawable) in listOf(
            0 to R.drawable.btn_function_selector, 1 to R.drawable.btn_ads_selector,
            2 to R.drawable.bg_ad_btn_install, 3 to R.drawable.bg_ad_btn_install_red,
            7 to R.drawable.bg_ad_btn_install_red // any other value keeps the background
        )) {
            config.setValue("btn_ad_bg", option)
            binder.bindAd(full)
            assertEquals("btn_ad_bg $option", drawable, shadowOf(view.callToActionView!!.background).createdFromResId)
            assertEquals("Go", (view.callToActionView as TextView).text)
        }
    }

    @Test
    fun adMobInterstitialKeepsItsInterval() {
        val manager = AdMobInterstitialManager.instance
        interstitialInterval(manager::lastShownTime, { manager.refreshConfig(it) }) { l, activity, share ->
            manager.showAd(l, activity, share)
        }
        // An ad that fails to show is replaced by a fresh one.
        val failing = manager.interstitialAd!!
        manager.showAd(AdClosedListener {}, launchMain(0L), false)
        failing.fullScreenContentCallback!!.onAdFailedToShowFullScreenContent(AdError(0, "not shown"))
        settle()
        assertNotSame(failing, manager.interstitialAd)
        assertNotNull(manager.interstitialAd)
    }

    @Test
    fun maxInterstitialKeepsItsIntervalLongerAfterAClick() {
        val manager = AppLovinInterstitialManager.getInstance()
        interstitialInterval(manager::lastShownTime, { manager.loadAd(it) }) { l, activity, share ->
            manager.showAd(l, activity, share)
        }
        // A click on the ad pushes the next show p_t_af_click seconds further out.
        val before = now
        AppLovinInterstitialListener(manager).onAdClicked(object : MaxAd {})
        assertTrue(manager.lastShownTime in before + 300..now + 300)
        // An ad that fails to display tells the waiting caller as a close does.
        var closed = 0
        manager.adClosedListener = AdClosedListener { closed++ }
        AppLovinInterstitialListener(manager).onAdDisplayFailed(object : MaxAd {}, MaxError(-23, "not shown"))
        assertEquals(1, closed)
    }

    /**
     * With p_interval 60 and p_t_share_interval 100: an ad is shown, a second show within 60 s is
     * skipped (the caller is told at once), and after a share show the next waits 160 s.
     */
    private fun interstitialInterval(
        lastShown: KMutableProperty0<Long>,
        load: (ActivityMain) -> Unit,
        show: (AdClosedListener, ActivityMain, Boolean) -> Unit,
    ) {
        config.setValue("p_interval", 60)
        config.setValue("p_t_share_interval", 100)
        config.setValue("p_t_af_click", 300)
        val activity = launchMain(0L)
        load(activity)
        settle()
        var closed = 0
        val listener = AdClosedListener { closed++ }
        lastShown.set(now - 61)

        var before = now
        show(listener, activity, false)
        assertEquals("shown: the caller is told only when the ad closes", 0, closed)
        settle()
        assertEquals(1, closed)
        assertTrue(lastShown.get() in before..now)

        show(listener, activity, false)
        assertEquals("skipped within p_interval", 2, closed)

        lastShown.set(lastShown.get() - 61)
        before = now
        show(listener, activity, true)
        assertEquals(2, closed)
        settle()
        assertEquals(3, closed)
        assertTrue(lastShown.get() in before + 100..now + 100)

        lastShown.set(lastShown.get() - 61)
        show(listener, activity, false)
        assertEquals("skipped: a share lengthens the interval", 4, closed)
    }

    @Test
    fun adMobNativeAdReloadsOnlyAfterItsInterval() =
        nativeAdInterval(0L, R.id.ad_headline, NativeAdManager.instance::lastLoadTime) {
            NativeAdManager.instance.readyListener!!.onReady()
        }

    @Test
    fun maxNativeAdReloadsOnlyAfterItsInterval() =
        nativeAdInterval(2L, R.id.title_text_view, NativeAdHelper.getInstance()::lastLoadTime) {
            NativeAdHelper.getInstance().refreshListener!!.onAdRefreshed()
        }

    /**
     * With ads_after_main_check 2 and adnative_interval 60, the listener the main screen installs
     * hides the container while the last ad is younger than 60 s, and loads a fresh ad into it
     * once 60 s have passed.
     */
    private fun nativeAdInterval(sdk: Long, headline: Int, lastLoad: KMutableProperty0<Long>, fire: () -> Unit) {
        val main = launchMain(sdk)
        val container = main.findViewById<FrameLayout>(R.id.fl_custom_ads)
        assertBound(container, headline)
        config.setValue("ads_after_main_check", 2)
        config.setValue("adnative_interval", 60)

        val recent = now - 30
        lastLoad.set(recent)
        fire()
        settle()
        assertEquals(View.GONE, container.visibility)
        assertEquals("no load within the interval", recent, lastLoad.get())

        container.removeAllViews()
        val before = now
        lastLoad.set(before - 61)
        fire()
        waitFor { container.childCount > 0 }
        settle()
        assertEquals("Stand-in ad", container.findViewById<TextView>(headline).text.toString())
        assertTrue("a fresh ad was loaded", lastLoad.get() >= before)
    }

    /** The reload that showing an ad starts puts the new ad in place of the one it destroys. */
    @Test
    fun reloadAfterShowingAnAdDrawsTheNewAdInItsContainer() {
        config.setValue("ad_sdk", 0)
        val controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        settle()
        // Back on the screen, the ad it holds is bound at once and the next one loads.
        controller.pause().resume()
        settle()
        val view = controller.get().findViewById<FrameLayout>(R.id.fl_custom_ads).getChildAt(0)
        val shown = NativeAdView::class.java.getDeclaredField("nativeAd").apply { isAccessible = true }.get(view)
        assertSame(NativeAdManager.instance.getValidNativeAd(), shown)
    }

    @Test
    fun appOpenAdIsFetchedAtStartAndShownWhenTheAppReturns() {
        AppOpenManager.isShowingAd = false // a flag of the process, not of this test's app
        val callbacks = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks")
            .apply { isAccessible = true }.get(app) as List<*>
        val manager = callbacks.filterIsInstance<AppOpenManager>().single()
        val first = Robolectric.buildActivity(ActivitySplash::class.java).setup()
        settle()
        val fetched = manager.appOpenAd
        assertNotNull("no app-open ad was fetched from the start", fetched)
        first.pause().stop()

        // The app comes back to the foreground: the ad is shown, then used up and replaced.
        Robolectric.buildActivity(ActivitySplash::class.java).setup()
        settle()
        assertTrue(fetched!!.fullScreenContentCallback is AppOpenAdCallback)
        assertNotSame("the app-open ad was not shown", fetched, manager.appOpenAd)
        assertNotNull(manager.appOpenAd)
        assertFalse(AppOpenManager.isShowingAd)
    }

    private fun launchMain(sdk: Long): ActivityMain {
        config.setValue("ad_sdk", sdk)
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        settle()
        return main
    }

    private fun assertBound(container: FrameLayout, headline: Int) {
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(1, container.childCount)
        assertEquals("Stand-in ad", container.findViewById<TextView>(headline).text.toString())
    }

    private fun prefs() = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)

    /** Lets the ad callbacks (posted to the main looper) and background answers land; the clock stays. */
    private fun settle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue("timed out", condition())
    }
}
