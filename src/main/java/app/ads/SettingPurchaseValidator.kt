package app.ads

import android.content.Context
import com.android.billingclient.api.Purchase
import app.helpers.PurchaseVerifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import briririx.toktok.tiktokdownloader.nowatermark.App
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivitySetting

/**
 * SettingPurchaseValidator - проверяет покупки пользователя.
 */
class SettingPurchaseValidator(private val setting: ActivitySetting, private val context: Context?, private val purchases: Array<Purchase>) {
    /**
     * Проверяет покупки и применяет результат в Main корутине.
     */
    suspend fun validate() {
        // Не стоит продолжать, если у пользователя нет подключения к интернету.
        val flags = if (context == null || !App.isNetworkAvailable()) null else PurchaseVerifier.verifyPurchases(context, context.packageName, purchases)
        // Затем переключаемся в Main - здесь мы применяем результат.
        withContext(Dispatchers.Main) {
            SettingPurchaseApplier(flags, setting).execute()
        }
    }
}
