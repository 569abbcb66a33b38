package app.recent

import android.view.View
import dialog.ChoiceDialog
import dialog.ConfirmDialog
import download.MediaItem

/**
 * Asks before deleting the row's file; OK hands it to DeleteMediaCallback, Cancel only closes.
 */
class RecentDeleteClickListener(
    val adapter: RecentAdapter,
    val item: MediaItem
) : View.OnClickListener {
    override fun onClick(v: View) {
        val dialog = ConfirmDialog(adapter.context)
        dialog.setTitle("Delete")
        dialog.setMessage("Do you want to delete this file?")
        dialog.setCancelAction("Cancel", ChoiceDialog.ChoiceListener { it.dismiss() })
        dialog.setOkAction("Ok", DeleteMediaCallback(item, adapter))
        dialog.show()
    }
}
