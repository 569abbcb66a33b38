package briririx.toktok.tiktokdownloader.nowatermark

import android.app.Application
import app.helpers.VideoApi
import briririx.toktok.tiktokdownloader.nowatermark.ads.AppOpenManager
import okhttp3.OkHttpClient

/**
 * The application: holds the shared OkHttpClient and the network check that the code reaches
 * through App.httpClient() and App.isNetworkAvailable().
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Registers itself for the activities' lifecycle and fetches the first app-open ad.
        AppOpenManager(this)
    }

    companion object {
        var instance: App? = null

        /**
         * One client for the whole process. A test may replace it before the first caller keeps it.
         */
        var client: OkHttpClient = OkHttpClient()

        fun httpClient(): OkHttpClient = client

        fun isNetworkAvailable(): Boolean = VideoApi.fetcher.isNetworkAvailable(instance)
    }
}
