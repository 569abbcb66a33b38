/*
 * Looks for the first flag whose value is "tikdown_remove_ads" and passes its enabled state to the
 * main activity's ads-visibility update. A null list, an empty list or a list without a match
 * changes nothing.
 */
package app.ads

import download.StringFlag
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityMain

/**
 * PurchaseRemoveAdsApplier - применяет результат проверки покупок.
 */
class PurchaseRemoveAdsApplier(private val list: List<StringFlag>?, private val activity: ActivityMain) {
    /**
     * Применяет первый найденный флаг отключения рекламы.
     */
    fun execute() {
        if (list == null || list.isEmpty()) return
        for (flag in list) {
            if ("tikdown_remove_ads" == flag.value) {
                val purchased: Boolean = flag.enabled
                activity.updateAdsVisibility(purchased)
                // Later matching flags are ignored.
                return
            }
        }
    }
}
