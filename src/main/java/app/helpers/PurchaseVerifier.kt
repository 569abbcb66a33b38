/*
 * Checks in-app purchases against a remote verification endpoint and keeps a short-lived cache of
 * the product IDs that passed. verifyPurchases first reads shared preferences named after the app
 * package. Within three hours of the last attempt, and with a cached list, it answers locally;
 * otherwise it posts every purchase as JSON, records each returned flag and stores the valid IDs.
 * signRequest supplies the lfcode header, a hash that includes the current GMT day. The network
 * call is synchronous and blocks the calling thread.
 */
package app.helpers

import android.content.Context
import android.util.Base64

import com.android.billingclient.api.Purchase
import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

import download.StringFlag

import briririx.toktok.tiktokdownloader.nowatermark.App

/**
 * Handles API-based purchase token verification.
 */
object PurchaseVerifier {

    /**
     * Returns one StringFlag per purchase on the cached path and one per server entry on the
     * network path. It returns none when the request fails or the response lacks Success or PList.
     */
    @JvmStatic
    fun verifyPurchases(
        context: Context,
        packageName: String,
        purchaseList: Array<Purchase>
    ): List<StringFlag> {
        // Decode verification endpoint
        var verifyUrl = ""
        try {
            val decoded = Base64.decode(
                "aHR0cHM6Ly9hcGkubGlmb3J0ZS5jb20vYXBpL2FwcC92MS9MRkNoZWNrSUFQ", Base64.DEFAULT
            )
            verifyUrl = String(decoded, Charsets.UTF_8)
        } catch (ignored: Exception) {
        }

        val results = ArrayList<StringFlag>()
        val currentTime = System.currentTimeMillis()

        val store = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        // k_c_i_t holds the time of the last network attempt, and l_i_p holds the comma-joined
        // product IDs last reported valid.
        val lastVerifyTime = store.getLong("k_c_i_t", 0)
        val cachedPurchaseIds = store.getString("l_i_p", "")

        // Use cached verification if less than 3 hours old
        if ((currentTime - lastVerifyTime) < 10800000L && cachedPurchaseIds != "") {
            for (purchase in purchaseList) {
                // Only the first SKU of each purchase is checked; with cache "a,b", a purchase of
                // b maps to true and one of c maps to false.
                val productId = purchase.skus[0]
                if (cachedPurchaseIds.orEmpty().split(",").contains(productId)) {
                    results.add(StringFlag(productId, true))
                } else {
                    results.add(StringFlag(productId, false))
                }
            }
        } else {
            try {
                val validatedList = StringBuilder()

                // Save verification timestamp
                val editor = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit()
                // The timestamp is written before the request, so a failed call still counts as an
                // attempt. With an older cached list, the next three hours reuse that list; with
                // no cached list, the next call retries.
                editor.putLong("k_c_i_t", currentTime)
                editor.apply()

                // Build JSON purchase array
                val purchaseJson = JSONArray()
                for (purchase in purchaseList) {
                    val entry = JSONObject()
                    entry.put("pName", packageName)
                    entry.put("pID", purchase.skus[0])
                    entry.put("pToken", purchase.purchaseToken)
                    purchaseJson.put(entry)
                }

                val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                val bodyString = purchaseJson.toString()
                val body = bodyString.toRequestBody(mediaType)

                // Build request
                val requestBuilder = Request.Builder()
                requestBuilder.addHeader("Content-Type", "application/json")
                requestBuilder.addHeader("Accept", "application/json")
                requestBuilder.header("User-Agent", AppUtils.toAsciiSafe(System.getProperty("http.agent")))
                requestBuilder.addHeader("pid", context.packageName)
                requestBuilder.addHeader("lfcode", signRequest(packageName))
                requestBuilder.url(verifyUrl)
                requestBuilder.post(body)

                val request = requestBuilder.build()
                val response = FirebasePerfOkHttpClient.execute(App.httpClient().newCall(request))

                val responseBody = response.body
                if (response.isSuccessful && responseBody != null) {
                    val json = responseBody.string()
                    val root = JSONObject(json)

                    if (root.has("Success") && root.getBoolean("Success") && root.has("PList")) {
                        val pList = root.getJSONArray("PList")
                        // Results come from the server's PList, so their count and order follow
                        // the response, not purchaseList.
                        for (i in 0 until pList.length()) {
                            val item = pList.getJSONObject(i)
                            val pID = item.getString("pID")
                            val valid = item.getBoolean("valid")
                            results.add(StringFlag(pID, valid))

                            if (item.getBoolean("valid")) {
                                validatedList.append(",").append(item.getString("pID"))
                            }
                        }

                        // The leading comma is dropped, so valid IDs a and b are stored as "a,b".
                        // When none are valid, the previous cached list is left as it was.
                        if (validatedList.length > 0) {
                            val idString = validatedList.substring(1)
                            val storeString = StringBuilder(idString).toString()
                            val edit = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit()
                            edit.putString("l_i_p", storeString)
                            edit.apply()
                        }
                    }
                }
                response.close()
            } catch (e: Exception) {
                // Any network, JSON or missing-field error is logged, and the method returns
                // whatever results were added before it.
                e.printStackTrace()
            }
        }

        return results
    }

    @JvmStatic
    fun signRequest(packageName: String): String {
        // The date is formatted as a two-digit day, two-digit month and four-digit year in GMT, so
        // the signature changes at GMT midnight rather than local midnight.
        val dateFormat: DateFormat = SimpleDateFormat("ddMMyyyy", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("GMT")
        val formattedDate = dateFormat.format(Date())
        // The hashed text is the package name, two dollar signs, a decoded constant, two more
        // dollar signs and the date.
        return AppUtils.md5Hex(
            "$packageName$$${AppUtils.decodePrefixedBase64("t1ATEYjMTE5OSRLU0hMRg==")}$$$formattedDate"
        )
    }
}
