package app.ads

import android.content.Context
import android.text.TextUtils
import app.helpers.AppUtils
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.Writer
import okhttp3.Request
import briririx.toktok.tiktokdownloader.nowatermark.App

/**
 * AppsListFetcher - позволяет скачать список приложений
 * с нашего сервера и сохранить его в файл.
 */
class AppsListFetcher(private val context: Context) {
    /**
     * Выполняет сетевой запрос и сохраняет ответ в файл.
     */
    suspend fun fetch() {
        // Не стоит грузить список рекомендуемых приложений чаще 30 минут.
        val now = System.currentTimeMillis()
        val settings = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val lastTime = settings.getLong("k_g_m_t", 0)
        val thirtyMinutes = 30 * 60 * 1000L
        if ((now - lastTime) < thirtyMinutes) return

        // Запишем, когда мы в последний раз послали запрос на сервер.
        with(settings.edit()) {
            putLong("k_g_m_t", now)
            apply()
        }

        // Формируем запрос, который отправим на сервер.
        val requestString = AppUtils.decodeBase64("aHR0cHM6Ly9hcGkubGlmb3J0ZS5jb20vYXBpL2Fkcy92MS9HZXRBcHBzUmVsYXRpdmVOZXc=") + "?ap=" + context.packageName

        // Подключаемся и ждем ответ.
        var result = ""
        try {
            // Если что-то пойдет не так, то не будем прерывать работу приложения.
            val call = App.httpClient().newCall(Request.Builder().run {
                val userAgent = AppUtils.toAsciiSafe(System.getProperty("http.agent"))
                if (userAgent != null) {
                    header(AppUtils.decodeBase64("VXNlci1BZ2VudA=="), userAgent)
                }
                val cookie = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getString("k_s_ck", "")?.trim()
                if (!TextUtils.isEmpty(cookie)) {
                    addHeader(AppUtils.decodeBase64("Q29va2ll"), cookie!!)
                }
                url(requestString)
            }.build())
            val response = FirebasePerfOkHttpClient.execute(call)
            val body = response.body
            if (response.isSuccessful && body != null) {
                result = body.string()
            }
            response.close()
        } catch (e: Exception) {
            result = "_CONNECT_FAIL_"
        }

        // Сохраняем ответ в файл.
        try {
            val fileName: String = context.filesDir.path + "/" + "ads_apps.lf"
            val fileObject: File
            try {
                fileObject = File(fileName)
                if (!fileObject.exists()) {
                    fileObject.createNewFile()
                }
                val writer: Writer = FileWriter(fileName, false)
                writer.write(result)
                writer.close()
            } catch (t: IOException) {
                t.printStackTrace()
            }
        } catch (e: java.lang.Exception) {
            // Если что-то идет не так, то не надо останавливать работу приложения.
        }
    }
}
