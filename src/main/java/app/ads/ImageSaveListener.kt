package app.ads

import app.download.DownloadPaths
import app.helpers.AppUtils
import com.applovin.exoplayer2.b.c0_2
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.io.File
import kotlin.jvm.internal.Ref
import okio.buffer
import okio.sink
import okio.source
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityMain

open class ImageSaveListener(private val outFile: Ref.ObjectRef<String>, private val activity: ActivityMain) :
    RequestListener<File> {
    override fun onResourceReady(
        resource: File,
        model: Any,
        target: Target<File>,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        val fileName = AppUtils.uniqueFileName(
            AppUtils.getExternalRoot() + File.separator + DownloadPaths.holder
                .getImagesDir(), outFile.element, "jpg", 0
        )
        val sourceLocation = resource.path
        try {
            val sink =
                File(fileName).sink().buffer()
            sink.writeAll(File(sourceLocation).source())
            sink.close()
        } catch (e: Exception) {
            e.message
        }
        activity.runOnUiThread(c0_2(activity, fileName, 6))
        return true
    }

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
