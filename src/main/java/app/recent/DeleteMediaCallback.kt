/*
 * Removes a saved media file after the user confirms in a ChoiceDialog, then keeps RecentAdapter
 * and, before Android 10, the gallery in step with the disk. onChoice tries File.delete first. On
 * success it toasts, refreshes the adapter from AppUtils.listSavedFiles on an IO coroutine, and
 * clears Glide's disk cache so no cached thumbnail of the deleted file is reused. When the direct
 * delete fails on Android 11 or later, the file is passed to a system delete request that the
 * hosting ActivityHistory launches. Below Android 11 a failed delete only closes the dialog.
 */
package app.recent

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.IntentSender
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.widget.Toast
import androidx.activity.result.IntentSenderRequest
import app.download.DownloadPaths
import app.helpers.AppUtils
import toast.SafeToast
import com.bumptech.glide.Glide
import dialog.ChoiceDialog
import download.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import briririx.toktok.tiktokdownloader.nowatermark.R
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityHistory

/**
 * Keeps the item being deleted and the adapter whose context and list the deletion touches.
 */
class DeleteMediaCallback(
    val item: MediaItem,
    val adapter: RecentAdapter
) : ChoiceDialog.ChoiceListener {

    override fun onChoice(dialog: Dialog) {
        try {
            // item.path is read as a filesystem path, and a false return from delete, not an
            // exception, is what sends control to the else branch.
            val fileToDelete = File(item.path)
            if (fileToDelete.delete()) {
                val context = adapter.context
                val msgSuccess = context.getString(R.string.success_delete)

                // Show toast message
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                    // API 25 uses SafeToast; every other version uses a plain Toast.
                    val toast = SafeToast.make(context, msgSuccess)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                } else {
                    val toast = Toast.makeText(context, msgSuccess, Toast.LENGTH_SHORT)
                    // Text toasts ignore setGravity from Android 11 on, so centering is only
                    // attempted below R.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        toast.setGravity(Gravity.CENTER, 0, 0)
                    }
                    toast.show()
                }

                // Refresh the list after deletion
                CoroutineScope(Dispatchers.IO).launch {
                    // The whole list is reloaded instead of removing item alone, so any other
                    // changes on disk show up too.
                    val newList = AppUtils.listSavedFiles()
                    adapter.updateList(newList)
                }

                // For older Android versions, update media gallery
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Before Q the gallery is told of the deleted file: by broadcast when
                    // DownloadPaths.enabled, and otherwise through MediaScannerConnection, since
                    // only the system may send a media-mounted broadcast.
                    if (DownloadPaths.enabled) {
                        val contentUri = Uri.fromFile(fileToDelete)
                        adapter.context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri))
                    } else {
                        // With no mime type and no callback, nothing here waits for or checks the
                        // scan.
                        MediaScannerConnection.scanFile(adapter.context, arrayOf(fileToDelete.path), null, null)
                    }
                }

                // Clear Glide disk cache in the background
                try {
                    val cacheContext = adapter.context
                    CoroutineScope(Dispatchers.IO).launch {
                        // Glide requires clearDiskCache off the main thread, and it wipes every
                        // cached entry, not only the deleted file's.
                        Glide.get(cacheContext).clearDiskCache()
                    }
                } catch (e: Exception) {
                }
            } else {
                // Below Android 11 nothing further happens: no toast, no refresh, just the dismiss
                // below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // 1 = video, 2 = image, otherwise audio
                    val intentSender: IntentSender? = when (item.type) {
                        // The helper is chosen by item.type alone, and values other than 1 and 2
                        // fall to the audio request.
                        1 -> AppUtils.createVideoDeleteRequest(adapter.context, fileToDelete)
                        2 -> AppUtils.createImageDeleteRequest(adapter.context, fileToDelete)
                        else -> AppUtils.createAudioDeleteRequest(adapter.context, fileToDelete)
                    }

                    if (intentSender != null) {
                        // The host is found from the adapter's context. If it is missing or
                        // finishing, the request is dropped and the file remains.
                        val activity: Activity? = AppUtils.findActivity(adapter.context)
                        if (activity != null && !activity.isFinishing) {
                            // The cast needs the host to be ActivityHistory. Otherwise it throws
                            // and the catch below only dismisses.
                            val intentSenderRequest = IntentSenderRequest.Builder(intentSender).build()
                            (activity as ActivityHistory).intentSenderLauncher.launch(intentSenderRequest)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Errors from any step above end here, and none is shown to the user.
            dialog.dismiss()
        }
        // Runs after the try as well, so the dialog closes on every outcome, deleted or not.
        dialog.dismiss()
    }
}
