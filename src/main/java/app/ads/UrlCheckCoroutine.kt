/*
 * Checks a pasted link by posting it as JSON to a remote endpoint and turning the reply into a
 * DownloadSettings. The result is stored on the activity and shown on the main thread. Header
 * names, values and the endpoint are stored encoded and are decoded at call time through AppUtils
 * helpers. If the reply lacks the expected fields, or any step throws, the link is passed to
 * VideoApi.fetcher.fetchVideoInfo instead. The network call is a blocking execute on the caller's
 * dispatcher.
 */
package app.ads

import android.util.Base64
import app.helpers.AppUtils
import app.helpers.VideoApi
import download.DownloadSettings
import java.nio.charset.Charset
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import briririx.toktok.tiktokdownloader.nowatermark.App
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityMain

open class UrlCheckCoroutine(private val activity: ActivityMain, private val url: String) {

    suspend fun run() {
        // When there is no application context, no request is made, and the result is disabled
        // with errorCode 1.
        activity.parseResult =
            if (activity
                    .applicationContext != null
            ) loadSettings() else {
                val failed = DownloadSettings()
                failed.errorCode = 1
                failed.enabled = false
                failed
            }
        // The result keeps the checked link, so checking the same text again reuses it.
        activity.parseResult.link = url
        // Only the display switches to Main, and loadSettings has already run on the caller's
        // dispatcher.
        withContext(Dispatchers.Main) {
            activity.showParseResult(activity.parseResult)
        }
    }

    /**
     * The defaults, disabled with errorCode 3, are what come back when the reply has every
     * required key but an empty item array.
     */
    private fun loadSettings(): DownloadSettings {
        val fetcher = VideoApi.fetcher
        val res = DownloadSettings()
        res.enabled = false
        res.errorCode = 3
        return try {
            val httpClient = App.httpClient()

            val j = JSONObject()
            // If put fails, the error is only printed and the request is sent without the link.
            try {
                j.put("url", url)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val JSON = AppUtils.decodePrefixedBase64("a13YXBwbGljYXRpb24vanNvbjsgY2hhcnNldD11dGYtOA==").toMediaTypeOrNull()
            val body = j.toString().toRequestBody(JSON)
            val builder = Request.Builder()
            // The agent value comes from the system property and is passed through toAsciiSafe
            // before it is used as a header value.
            builder.addHeader(AppUtils.decodePrefixedBase64("A11VXNlci1BZ2VudA=="), AppUtils.toAsciiSafe(System.getProperty("http.agent")))
            builder.addHeader(AppUtils.decodePrefixedBase64("axxQ29udGVudC1UeXBl"), AppUtils.decodePrefixedBase64("1BBYXBwbGljYXRpb24vanNvbg=="))
            builder.addHeader(AppUtils.decodeBase64("b3JpZ2lu"), AppUtils.decodePrefixedBase64("Z1caHR0cHM6Ly90aWstdG9rLXZpZGVvLmNvbQ=="))
            val refererKey = AppUtils.decodePrefixedBase64("Z1bcmVmZXJlcg==")
            val refererBytes = Base64.decode("aHR0cHM6Ly90aWstdG9rLXZpZGVvLmNvbS9lbi8=", Base64.DEFAULT)
            // If decoding fails, the value falls back to an empty string, and the header is still
            // added with it.
            val referer = try {
                String(refererBytes, Charset.forName("UTF-8"))
            } catch (e: Exception) {
                ""
            }
            builder.addHeader(refererKey, referer)
            builder.url(AppUtils.decodePrefixedBase64("X3caHR0cHM6Ly90aWstdG9rLXZpZGVvLmNvbS9hcGkvY29udmVydA=="))
            val requestedWithKey = AppUtils.decodePrefixedBase64("Y1seC1yZXF1ZXN0ZWQtd2l0aA==")
            val requestedWithBytes = Base64.decode("WE1MSHR0cFJlcXVlc3Q=", Base64.DEFAULT)
            // The same rule applies here: a failed decode leaves an empty string, and the header
            // is still added.
            var requestedWith = ""
            try {
                requestedWith = String(requestedWithBytes, Charset.forName("UTF-8"))
            } catch (e: Exception) {
            }
            builder.addHeader(requestedWithKey, requestedWith)
            builder.post(body)
            // A non-success status gives an empty string. JSONObject then throws on that string,
            // so the code falls through to the fetcher in the catch.
            val response: Response = httpClient.newCall(builder.build()).execute()
            val html =
                if (response.isSuccessful) response.body?.string() ?: "" else ""
            response.close()
            // The decoded list is split on ';', and indices 0 to 6 are used below. names[0] is the
            // key for both the top-level array and each item's link.
            val names: List<String> = AppUtils.decodePrefixedBase64("V5adXJsO21ldGE7dGh1bWI7dGl0bGU7bmFtZTtleHQ7dHlwZQ==").split(";")
            var thumb: String? = null
            var json_test = JSONObject(html)
            // If any of the three top-level keys is missing, the result comes from the fetcher
            // instead of from this reply.
            if (json_test.has(names[0]) && json_test.has(names[1]) && json_test.has(names[2])) {
                val meta = json_test.getJSONObject(names[1])
                val title = meta.getString(names[3])
                if (title.contains("#")) {
                    title.substring(0, title.indexOf("#")).trim()
                }
                thumb = json_test.getString(names[2])
                val jItems = json_test.getJSONArray(names[0])
                // A non-empty array enables the result and sets the thumbnail, even if no item has
                // a recognised type. In that case errorCode stays 3.
                if (jItems.length() > 0) {
                    res.enabled = true
                    res.thumbnailUrl = thumb
                    for (i in 0 until jItems.length()) {
                        val item = jItems.getJSONObject(i)
                        // Items missing any of the four keys are skipped without affecting the
                        // result.
                        if (item.has(names[0]) && item.has(names[4])
                            && item.has(names[5]) && item.has(names[6])
                        ) {
                            val extUrl = item.getString(names[0])
                            // Lowercasing lets "MP4" match. When two items share a type, the later
                            // one overwrites the earlier URL.
                            val type =
                                item.getString(names[5]).lowercase(Locale.getDefault())

                            if (type == "mp4") {
                                res.videoUrl = extUrl
                            }
                            if (type == "mp3")
                                res.musicUrl = extUrl
                        }
                    }
                }
            } else return fetcher.fetchVideoInfo(url)
            return res
        } catch (e: Exception) {
            // This path is also taken on network errors and on any getString or getJSONObject
            // failure while parsing.
            fetcher.fetchVideoInfo(url)
        }
    }
}
