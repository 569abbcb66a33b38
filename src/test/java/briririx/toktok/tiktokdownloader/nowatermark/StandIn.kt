package briririx.toktok.tiktokdownloader.nowatermark

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.FileProvider
import app.helpers.AppUtils
import okhttp3.Interceptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.StandInServer

/**
 * Test support: the stand-in web services (stubs/standin) and a network for the app.
 * Call [install] before the app makes its first request (e.g. in @Before).
 */
object StandIn {

    /** Started once per Robolectric sandbox, on 127.0.0.1 at a free port. */
    val server: StandInServer by lazy { StandInServer.start() }

    /** Sends every request of the app's client to the stand-in, keeping path, query, headers and body. */
    private val router = Interceptor { chain ->
        val request = chain.request()
        val url = request.url.newBuilder().scheme("http").host("127.0.0.1").port(server.port).build()
        chain.proceed(request.newBuilder().url(url).build())
    }

    /** A link on the app's target host, which the app keeps encoded: made with the app's own decoder. */
    fun link(start: String, rest: String) = start + AppUtils.decodeBase64("dGlrdG9rLmNvbS8=") + rest

    /**
     * Routes App's client to the stand-in (once) and gives the device a Wi-Fi network. Android's
     * runtime always sets http.agent, which the app sends as its user agent; a plain JVM does not.
     */
    fun install() {
        if (System.getProperty("http.agent") == null) {
            System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric Build)")
        }
        if (router !in App.client.interceptors) {
            App.client = App.client.newBuilder().addInterceptor(router).build()
        }
        networkOn()
        forgetFileProviderRoots()
    }

    /** FileProvider keeps the roots it resolved in a static map, but each test has its own storage. */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /** The active network has Wi-Fi, so VideoApi.fetcher.isNetworkAvailable says yes. */
    fun networkOn() = setTransport(NetworkCapabilities.TRANSPORT_WIFI)

    /** The active network has no transport, so the app's network check says no. */
    fun networkOff() = setTransport(null)

    private fun setTransport(transport: Int?) {
        val cm = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (transport != null) shadowOf(capabilities).addTransportType(transport)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }
}
