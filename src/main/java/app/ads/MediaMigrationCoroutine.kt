/*
 * Moves images and videos from an older InstSave folder on external storage into the app's current
 * image and video folders. It finds them through MediaStore queries rather than by listing files.
 * Images are handled first and then videos, using the same query pattern against each media table.
 * After both passes it records a flag in shared preferences. It asks the history activity to
 * refresh only if at least one list was moved.
 */
package app.ads

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import app.download.DownloadPaths
import app.helpers.AppUtils
import java.io.File
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityHistory

open class MediaMigrationCoroutine(private val activity: ActivityHistory) {
    open fun run() {
        val context = activity.applicationContext
        // The legacy folder is built from the external storage root, so it is checked there no
        // matter where the current downloads go.
        val currentTiktokImagesPath =
            (Environment.getExternalStorageDirectory().path + File.separator + "InstSave/" + "Images")
        val imagesList = ArrayList<Uri>()
        val filePath = File(currentTiktokImagesPath)
        if (filePath.exists()) {
            val projection = arrayOf(MediaStore.Images.ImageColumns._ID)
            // files inside the folder, but not inside its subfolders
            val selectionArgs = arrayOf("%" + filePath.path + "%", "%" + filePath.path + "/%/%")
            // Rows come newest first by DATE_MODIFIED. A null cursor adds nothing, so the images
            // pass is skipped.
            val cursor = context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.ImageColumns.DATA + " LIKE ? AND " + MediaStore.Images.ImageColumns.DATA + " NOT LIKE ? ",
                selectionArgs,
                MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC"
            )
            cursor?.use { imageCursor ->
                while (imageCursor.moveToNext()) {
                    // _ID is the only projected column, so this index lookup always finds it.
                    val id =
                        imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.MediaColumns._ID))
                    // Each row's id becomes a content URI in the images table, which is the form
                    // moveMediaToDir receives.
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id
                    )
                    imagesList.add(uri)
                }
                imageCursor.close()
            }
        }
        // Set by either pass, so a refresh follows if images, videos or both were moved.
        var migrated = false
        if (imagesList.isNotEmpty()) {
            AppUtils.moveMediaToDir(context, imagesList, DownloadPaths.imagesRoot)
            migrated = true
        }
        // The videos pass mirrors the images pass, but it uses the Video table and columns and
        // targets DownloadPaths.videosRoot.
        val currentTiktokVideosPath =
            (Environment.getExternalStorageDirectory().path + File.separator + "InstSave/" + "Videos")
        val videosList = ArrayList<Uri>()
        val videoFilePath = File(currentTiktokVideosPath)
        if (videoFilePath.exists()) {
            val projection2 =
                arrayOf(MediaStore.Video.VideoColumns._ID)
            val selectionArgs2 = arrayOf(
                "%" + videoFilePath.path + "%",
                "%" + videoFilePath.path + "/%/%"
            )
            val cursor2 = context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection2,
                MediaStore.Video.VideoColumns.DATA + " LIKE ? AND " + MediaStore.Video.VideoColumns.DATA + " NOT LIKE ? ",
                selectionArgs2,
                MediaStore.Video.VideoColumns.DATE_MODIFIED + " DESC"
            )
            cursor2?.use { videoCursor ->
                while (videoCursor.moveToNext()) {
                    val id =
                        videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.MediaColumns._ID))
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        id
                    )
                    videosList.add(uri)
                }
                videoCursor.close()
            }
        }
        // An empty list, from a missing folder, a null cursor or no matching rows, skips the move.
        if (videosList.isNotEmpty()) {
            AppUtils.moveMediaToDir(context, videosList, DownloadPaths.videosRoot)
            migrated = true
        }
        // remember that the migration has already run
        val prefs = context.getSharedPreferences(
            context.packageName, Context.MODE_PRIVATE
        )
        val editor = prefs.edit()
        // The flag is written even when neither folder existed or nothing matched.
        editor.putBoolean("k_c_mg1", true)
        editor.apply()
        if (migrated) {
            // updateDataChanged is called from whatever thread invoked run, because no thread
            // switch happens here.
            activity.updateDataChanged()
        }
    }
}
