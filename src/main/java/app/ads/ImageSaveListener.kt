/*
 * Copies an image that Glide has downloaded to a cache file into the app's public images folder,
 * then shows the history screen. The listener is built around a shared reference holding the base
 * file name. Glide calls onResourceReady with the cached file. The copy runs on Glide's callback
 * thread, and only the media scan and the history screen move to the UI thread.
 */
package app.ads

import android.content.Intent
import android.media.MediaScannerConnection
import app.download.DownloadPaths
import app.helpers.AppUtils
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.File
import kotlin.jvm.internal.Ref
import okio.buffer
import okio.sink
import okio.source
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityHistory
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityMain

/**
 * outFile is a Ref.ObjectRef, so the base name is read from outFile.element only when the resource
 * is ready. A caller can still set or change it after building the listener.
 */
open class ImageSaveListener(private val outFile: Ref.ObjectRef<String>, private val activity: ActivityMain) :
    RequestListener<File> {
    override fun onResourceReady(
        resource: File,
        model: Any,
        target: Target<File>,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        // The folder is the external root joined with DownloadPaths.imagesRoot, and the base name
        // is outFile.element with the extension "jpg".
        val fileName = AppUtils.uniqueFileName(
            AppUtils.getExternalRoot() + File.separator + DownloadPaths.imagesRoot,
            outFile.element, "jpg", 0
        )
        val sourceLocation = resource.path
        try {
            val sink =
                File(fileName).sink().buffer()
            // writeAll drains the whole cache file into the buffered sink, and use closes the
            // source afterwards.
            File(sourceLocation).source().use { sink.writeAll(it) }
            // Closing the sink flushes the buffer, so the copy is complete only after this line.
            sink.close()
        } catch (e: Exception) {
            // A photo that was not saved does not open history.
            return false
        }
        activity.runOnUiThread {
            // The saved photo goes into the media store, and history opens as after a download.
            MediaScannerConnection.scanFile(activity, arrayOf(fileName), null, null)
            val historyIntent = Intent(activity, ActivityHistory::class.java)
            historyIntent.putExtra("SUCCESS", 1)
            ActivityMain.startActivityIfPresent(activity, historyIntent)
        }
        // Returning true tells Glide this listener handled the result, so the target is not also
        // given the file.
        return true
    }

    /**
     * Returning false lets Glide pass the failure on to the target as usual.
     */
    override fun onLoadFailed(
        e: GlideException?,
        model: Any,
        target: Target<File>,
        isFirstResource: Boolean
    ): Boolean {
        // failed to get File
        return false
    }
}
