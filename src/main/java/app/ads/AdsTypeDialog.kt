/*
 * Shows at most one update dialog built from a server reply. If the reply names a new package and
 * a remote config flag equals 1, it shows the server's message with FINISH and UPGRADE APP
 * buttons. Otherwise, if the version code is above 6, it shows a fixed message with Later and Open
 * store buttons. The button listeners keep the activity and use the shared openStore, which tries
 * the store app first and then the web page. After each dialog is shown, its positive button gets
 * the same styling.
 */
package app.ads

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import download.RequestInfo
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import briririx.toktok.tiktokdownloader.nowatermark.R
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityMain

/**
 * AdsTypeDialog - оповестит нас, если у приложения есть обновление.
 */
class AdsTypeDialog(private val info: RequestInfo?, private val activity: ActivityMain) {
    /**
     * Обработайте полученное от сервера.
     */
    fun show() {
        // A null info means no reply was obtained, so no dialog appears.
        if (info != null) {
            // An empty ID and the literal text "null" both count as no new package, so either one
            // goes on to the version-code branch.
            if (info.newPackageId != "" && info.newPackageId != "null") {
                // If the flag is anything other than 1, the method returns. The version-code
                // dialog is then not tried either.
                if (FirebaseRemoteConfig.getInstance().getLong("mv_2_new") != 1L) return
                val message: String = info.message
                val packageID: String = info.newPackageId
                // A dialog is shown only while the activity is still alive.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(activity).apply {
                        setMessage(message)
                        // FINISH closes the whole activity, not only the dialog.
                        setNegativeButton("FINISH", FinishListener(activity))
                        setPositiveButton("UPGRADE APP", UpgradeListener(activity, packageID))
                    }
                    val dialog = builder.create()
                    dialog.show()
                    // The positive button exists only once the dialog is shown, so all styling
                    // comes after show().
                    val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    button.setTextColor(ContextCompat.getColor(activity.applicationContext, R.color.white))
                    button.background = ContextCompat.getDrawable(activity.applicationContext, R.drawable.btn_function_selector)
                    // The params are cast to LinearLayout's so a 3 px bottom margin can be set.
                    // Assigning them back applies the change.
                    val params = button.layoutParams as LinearLayout.LayoutParams
                    params.setMargins(0, 0, 0, 3)
                    button.layoutParams = params
                    button.setPadding(20, 0, 20, 0)
                }
            } else if (info.versionCode > 6) {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val builder = AlertDialog.Builder(activity).apply {
                        setMessage(R.string.new_version_update_message)
                        // Later only dismisses the dialog. It keeps no state, so a single shared
                        // object is used.
                        setNegativeButton(R.string.late, LateDismissListener)
                        setPositiveButton(R.string.open_store, OpenStoreListener(activity))
                    }
                    val dialog = builder.create()
                    dialog.show()
                    // This is the same button styling as the new-package dialog.
                    val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    button.setTextColor(ContextCompat.getColor(activity.applicationContext, R.color.white))
                    button.background = ContextCompat.getDrawable(activity.applicationContext, R.drawable.btn_function_selector)
                    val params = button.layoutParams as LinearLayout.LayoutParams
                    params.setMargins(0, 0, 0, 3)
                    button.layoutParams = params
                    button.setPadding(20, 0, 20, 0)
                }
            }
        }
    }

    /**
     * "FINISH": closes the screen.
     */
    class FinishListener(private val activity: ActivityMain) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // The dialog is dismissed before the activity finishes.
            dialog.dismiss()
            activity.finish()
        }
    }

    /**
     * "UPGRADE APP": opens the store page of the app's new package.
     */
    class UpgradeListener(private val activity: ActivityMain, private val packageID: String) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            openStore(activity, packageID)
        }
    }

    /**
     * "Later": only closes the dialog.
     */
    object LateDismissListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * "Open store": opens the store page of this app, where the new version is.
     */
    class OpenStoreListener(private val activity: ActivityMain) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // This uses the app's own package name rather than a new package.
            openStore(activity, activity.packageName)
        }
    }

    /**
     * The method lives in the companion so that both store listeners can call it without a dialog
     * instance.
     */
    companion object {
        /**
         * The store app's page for the package, or its web page when no store app is installed.
         */
        fun openStore(activity: ActivityMain, packageID: String) {
            try {
                // The market: URI needs an installed store app. If none can handle it,
                // ActivityNotFoundException sends the same ID to the web URL instead.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageID")))
            } catch (e: ActivityNotFoundException) {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageID"))
                )
            }
        }
    }
}
