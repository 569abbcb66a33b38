/*
 * Looks for the first flag whose value is "tikdown_remove_ads" and passes its enabled state to the
 * settings screen's setAdsVisible. A null list, an empty list or a list without a match leaves the
 * screen unchanged.
 */
package app.ads

import download.StringFlag
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivitySetting

/**
 * SettingPurchaseApplier - применяет результат проверки покупок.
 */
class SettingPurchaseApplier(private val list: List<StringFlag>?, private val setting: ActivitySetting) {
    /**
     * Применяет первый найденный флаг отключения рекламы.
     */
    fun execute() {
        if (list == null || list.isEmpty()) return
        for (flag in list) {
            if ("tikdown_remove_ads" == flag.value) {
                val visible: Boolean = flag.enabled
                setting.setAdsVisible(visible)
                // Only the first match is applied.
                return
            }
        }
    }
}
