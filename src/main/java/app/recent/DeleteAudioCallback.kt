/*
 * Deletes a saved file once the user confirms in a ChoiceDialog, then updates RecentAudioAdapter
 * and, below Android 10, the media gallery. onChoice first tries a direct File.delete. On success
 * it shows a toast, reloads AppUtils.listSavedFiles into adapter.updateList on an IO coroutine,
 * and clears Glide's disk cache. If the direct delete fails on Android 11 or later, it builds a
 * system delete request and launches it through the host ActivityHistory's intentSenderLauncher.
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
 * Holds the item to delete and the adapter whose context and list are used after the deletion.
 */
class DeleteAudioCallback(
    val item: MediaItem,
    val adapter: RecentAudioAdapter
) : ChoiceDialog.ChoiceListener {

    override fun onChoice(dialog: Dialog) {
        try {
            // item.path is used as a plain filesystem path, and File.delete returns false rather
            // than throwing when the file cannot be removed, which leads to the request branch
            // below.
            val fileToDelete = File(item.path)
            if (fileToDelete.delete()) {
                val context = adapter.context
                val msgSuccess = context.getString(R.string.success_delete)

                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                    // API 25 gets SafeToast; all other versions use a plain Toast.
                    val toast = SafeToast.make(context, msgSuccess)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                } else {
                    val toast = Toast.makeText(context, msgSuccess, Toast.LENGTH_SHORT)
                    // From Android 11, setGravity does nothing on text toasts, so centering is
                    // applied only below R.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        toast.setGravity(Gravity.CENTER, 0, 0)
                    }
                    toast.show()
                }

                // Update file list in background
                CoroutineScope(Dispatchers.IO).launch {
                    // The list is rebuilt from listSavedFiles rather than by dropping item, so the
                    // adapter shows whatever that call now returns.
                    val newList = AppUtils.listSavedFiles()
                    adapter.updateList(newList)
                }

                // For older Android versions, update media gallery
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Below Q the gallery is told of the deleted file: by broadcast when
                    // DownloadPaths.enabled, and otherwise through MediaScannerConnection, since
                    // only the system may send a media-mounted broadcast.
                    if (DownloadPaths.enabled) {
                        val contentUri = Uri.fromFile(fileToDelete)
                        adapter.context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri))
                    } else {
                        // A null mime type and a null callback make the scan fire-and-forget, and
                        // nothing here waits for it.
                        MediaScannerConnection.scanFile(adapter.context, arrayOf(fileToDelete.path), null, null)
                    }
                }

                // Clear Glide disk cache
                try {
                    val cacheContext = adapter.context
                    CoroutineScope(Dispatchers.IO).launch {
                        // clearDiskCache must not run on the main thread, hence the IO coroutine,
                        // and it empties the whole disk cache, not only this file's entry.
                        Glide.get(cacheContext).clearDiskCache()
                    }
                } catch (e: Exception) {
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ "Not deleted" handling: 1 = video, 2 = image, otherwise audio
                val intentSender: IntentSender? = when (item.type) {
                    // Only item.type picks the helper, and any value other than 1 or 2 is treated
                    // as audio. A null result launches nothing.
                    1 -> AppUtils.createVideoDeleteRequest(adapter.context, fileToDelete)
                    2 -> AppUtils.createImageDeleteRequest(adapter.context, fileToDelete)
                    else -> AppUtils.createAudioDeleteRequest(adapter.context, fileToDelete)
                }

                if (intentSender != null) {
                    // A null or finishing activity drops the request silently, and the file stays
                    // on disk.
                    val activity: Activity? = AppUtils.findActivity(adapter.context)
                    if (activity != null && !activity.isFinishing) {
                        // The cast requires the host to be ActivityHistory. Any other activity
                        // type throws, and the outer catch turns that into a plain dismiss.
                        val intentSenderRequest = IntentSenderRequest.Builder(intentSender).build()
                        (activity as ActivityHistory).intentSenderLauncher.launch(intentSenderRequest)
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure above ends here without being reported to the user.
            dialog.dismiss()
        }
        // Also runs after the try, so the dialog closes whether the file was deleted, handed to
        // the system request, or left in place.
        dialog.dismiss()
    }
}
