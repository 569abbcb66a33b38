/*
 * Provides a network availability check and a blocking lookup that posts a shared link to a remote
 * service and turns its JSON reply into a DownloadSettings. fetchVideoInfo builds a multipart form
 * and sends it with headers whose names and values come from Base64 helpers. It then reads the
 * reply through a decoded list of keys. Success sets enabled and three absolute URLs; a missing
 * top-level key or any exception sets enabled to false with error code 3.
 */
package app.helpers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import download.DownloadSettings

import okhttp3.MultipartBody
import okhttp3.Request

import org.json.JSONObject

import briririx.toktok.tiktokdownloader.nowatermark.App

object VideoApi {
    @JvmField
    val fetcher = VideoInfoFetcher()

    class VideoInfoFetcher {

        // A null context reports false. From Android Q, the active network counts only when it
        // uses cellular, Wi-Fi or Ethernet transport; earlier versions fall back to
        // activeNetworkInfo.isConnected, and any exception there yields false.
        fun isNetworkAvailable(context: Context?): Boolean {
            if (context == null) return false
            
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        return true
                    }
                }
            } else {
                try {
                    val activeNetworkInfo = connectivityManager.activeNetworkInfo
                    return activeNetworkInfo != null && activeNetworkInfo.isConnected
                } catch (e: Exception) {
                }
            }
            return false
        }

        fun fetchVideoInfo(link: String): DownloadSettings {
            val settings = DownloadSettings()
            
            val networkRequestString = "url,count,12,cursor,0,web,1,hd,1"
            // After the first name, the list alternates field names and values: url takes the
            // link, followed by count=12, cursor=0, web=1 and hd=1.
            val networkRequestArray = networkRequestString.split(",")

            try {
                val client = App.httpClient()

                // Construct Network Payload
                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(networkRequestArray[0], link)
                    .addFormDataPart(networkRequestArray[1], networkRequestArray[2])
                    .addFormDataPart(networkRequestArray[3], networkRequestArray[4])
                    .addFormDataPart(networkRequestArray[5], networkRequestArray[6])
                    .addFormDataPart(networkRequestArray[7], networkRequestArray[8])
                    .build()

                val requestBuilder = Request.Builder()
                requestBuilder.addHeader(AppUtils.decodePrefixedBase64("A11VXNlci1BZ2VudA=="), AppUtils.toAsciiSafe(System.getProperty("http.agent")))
                requestBuilder.addHeader("content-type", "multipart/form-data")
                requestBuilder.addHeader(AppUtils.decodeBase64("b3JpZ2lu"), Base64Helper.decoder.decode("aHR0cHM6Ly93d3cudGlrd20uY29t"))
                requestBuilder.addHeader(AppUtils.decodePrefixedBase64("Z1bcmVmZXJlcg=="), Base64Helper.decoder.decode("aHR0cHM6Ly93d3cudGlrd20uY29tLw=="))

                requestBuilder.url(AppUtils.decodePrefixedBase64("v1aaHR0cHM6Ly93d3cudGlrd20uY29tL2FwaS8="))
                requestBuilder.post(requestBody)

                val call = client.newCall(requestBuilder.build())
                val response = FirebasePerfOkHttpClient.execute(call)

                var sResponse = ""
                // An unsuccessful status leaves sResponse empty, which JSONObject rejects, so that
                // case ends in the catch with error code 3.
                if (response.isSuccessful && response.body != null) {
                    sResponse = response.body!!.string()
                }

                response.close()

                // Logic to parse result
                val baseUrl = Base64Helper.decoder.decode("aHR0cHM6Ly93d3cudGlrd20uY29t")
                // Indexes 0 through 10 are all read below; a shorter list throws and is caught the
                // same way.
                val keys = AppUtils.decodePrefixedBase64("b2QY29kZSxkYXRhLG1zZyxkYXRhLHN1Y2Nlc3MsaWQsdGl0bGUsY292ZXIsd21wbGF5LGhkcGxheSxtdXNpYw==").split(",")
                
                val jsonRoot = JSONObject(sResponse)

                // Two top-level keys must exist. The status string must then equal keys[4], and
                // the data object must hold six fields, before anything is set.
                if (jsonRoot.has(keys[0]) && jsonRoot.has(keys[1])) {
                    val statusCode = jsonRoot.getString(keys[2])
                    val dataObj = jsonRoot.getJSONObject(keys[3])

                    // When the status or any field check fails, settings is returned as
                    // constructed, with neither enabled nor errorCode set here.
                    if (statusCode == keys[4] && dataObj != null && 
                        dataObj.has(keys[5]) && dataObj.has(keys[6]) && 
                        dataObj.has(keys[7]) && dataObj.has(keys[8]) && 
                        dataObj.has(keys[9]) && dataObj.has(keys[10])) {
                        
                        settings.enabled = true
                        
                        // Each returned value is appended to the same decoded base, so a value p
                        // becomes the base followed by p.
                        val videoUrl = baseUrl + dataObj.getString(keys[9])
                        val musicUrl = baseUrl + dataObj.getString(keys[10])
                        val thumbnailUrl = baseUrl + dataObj.getString(keys[7])
                        
                        settings.thumbnailUrl = thumbnailUrl
                        settings.musicUrl = musicUrl
                        settings.videoUrl = videoUrl
                    }
                } else {
                    settings.enabled = false
                    settings.errorCode = 3
                }

            } catch (e: Exception) {
                settings.enabled = false
                settings.errorCode = 3
            }

            return settings
        }
    }
}
