package app.ads

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import dialog.ChoiceDialog
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityMain

/**
 * OK of the storage permission dialog: closes it and opens this app's settings page, where the
 * permission can be granted.
 */
class PermissionDialogListener(private val activity: ActivityMain) : ChoiceDialog.ChoiceListener {
    override fun onChoice(dialog: Dialog) {
        dialog.dismiss()
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", activity.packageName, null)
        ActivityMain.startActivityIfPresent(activity, intent)
    }
}
