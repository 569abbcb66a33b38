/*
 * Shows a held app-open ad each time the app comes to the foreground. Construction registers the
 * lifecycle callbacks and starts the first load. A counter of started activities detects the
 * foreground, and showing hands the ad's full-screen events to AppOpenAdCallback.
 */
package briririx.toktok.tiktokdownloader.nowatermark.ads

import ads.AppOpenAdCallback
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

/**
 * Keeps one app-open ad and shows it when the app comes to the foreground (its first activity
 * starts), unless ads are removed or an ad is already showing. AppOpenAdCallback clears the shown
 * ad and fetches the next one.
 */
class AppOpenManager(private val application: Application) : Application.ActivityLifecycleCallbacks {
    var appOpenAd: AppOpenAd? = null
    /**
     * Activities started and not yet stopped; a start that finds it at 0 is the app reaching the
     * foreground.
     */
    private var startedActivities = 0

    init {
        application.registerActivityLifecycleCallbacks(this)
        fetchAd()
    }

    fun fetchAd() {
        // Holds at most one ad, so no load starts while one waits to be shown.
        if (appOpenAd != null) return
        AppOpenAd.load(
            application,
            "YOUR_APP_OPEN_AD_UNIT_ID",
            AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(appOpenAd: AppOpenAd) {
                    this@AppOpenManager.appOpenAd = appOpenAd
                }

                // A failure leaves appOpenAd null, so the next foreground start retries the load.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {}
            }
        )
    }

    private fun showAdIfAvailable(activity: Activity) {
        val prefs = application.getSharedPreferences(application.packageName, Context.MODE_PRIVATE)
        if (isShowingAd || prefs.getBoolean("tikdown_remove_ads", false)) return
        val ad = appOpenAd
        // With nothing ready, this foreground shows no ad, and the loaded one waits for the next.
        if (ad == null) {
            fetchAd()
            return
        }
        ad.fullScreenContentCallback = AppOpenAdCallback(this)
        ad.show(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        // The old value is compared: the first start sees 0 and shows, while a second activity
        // starting meanwhile sees 1.
        if (startedActivities++ == 0) showAdIfAvailable(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        /**
         * Shared by the whole process, across instances.
         */
        var isShowingAd = false
    }
}
