package app.ads

import android.content.Context
import android.util.Base64
import app.helpers.AppUtils
import download.RequestInfo
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject
import briririx.toktok.tiktokdownloader.nowatermark.App
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityMain

/**
 * AdsTypeFetcher - подключается к серверу для получения информации об актуальных версиях приложения.
 * Полученная информация будет обработана в следующем шаге в AdsTypeDialog.
 */
class AdsTypeFetcher(private val activity: ActivityMain, private val context: Context?) {
    /**
     * Выполняет сетевой запрос.
     * Затем переключается на Main корутину для обновления UI.
     */
    suspend fun fetch() {
        val info = run {
            // Не стоит продолжать, если у пользователя нет подключения к интернету.
            if (context == null || !App.isNetworkAvailable()) return@run null

            // Имя пакета приложения.
            val packageID = context.packageName
            var userAgentKey = ""
            val urlBytes = Base64.decode("aHR0cDovL2Fkcy5saWZvcnRlLmNvbS9hcGkvYXBwL3YxL0FwcEdldEFkc1R5cGVCeVBvc2l0aW9u", Base64.DEFAULT)
            var requestUrl = ""
            try {
                requestUrl = String(urlBytes, Charset.forName("UTF-8"))
            } catch (ignore: Exception) {
            }
            val informationObject = RequestInfo()

            try {
                val call = App.httpClient().newCall(Request.Builder().run {
                    // Мы передаем имя пакета нашего приложения на сервер в json формате.
                    val json = JSONObject().apply {
                        put("PackageID", packageID)
                    }
                    val requestBody = json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
                    addHeader("Content-Type", "application/json")
                    val userAgentKeyBytes = Base64.decode("VXNlci1BZ2VudA==", Base64.DEFAULT)
                    try {
                        userAgentKey = String(userAgentKeyBytes, Charset.forName("UTF-8"))
                    } catch (ignore: Exception) {
                    }
                    header(userAgentKey, AppUtils.toAsciiSafe(System.getProperty("http.agent")))
                    url(requestUrl)
                    post(requestBody)
                }.build())
                val response = FirebasePerfOkHttpClient.execute(call)
                val body = response.body
                if (response.isSuccessful && body != null) {
                    try {
                        val jsonObject = JSONObject(body.string())
                        val active: Int = jsonObject.getInt("Active")
                        informationObject.versionCode = jsonObject.getInt("CurrentCodeVersion")
                        informationObject.message = jsonObject.getString("WelcomeMsg")
                        informationObject.newPackageId = jsonObject.getString("NewPackageID")
                    } catch (ignore: JSONException) {
                        // Если что-то идет не так, то мы игнорируем это исключение.
                    }
                }
                response.close()
            } catch (e: Exception) {
                // Если что-то идет не так, то мы игнорируем это исключение.
            }
            informationObject
        }
        // Переключаемся на главный поток для обновления UI.
        withContext(Dispatchers.Main) {
            AdsTypeDialog(info, activity).show()
        }
    }
}
