package app.ads

import android.content.Context
import android.content.Intent
import android.view.View
import app.helpers.AppUtils
import app.recent.RecentAdapter
import download.MediaItem

/**
 * The grid row's share button.
 */
class ShareClickListener(
    val adapter: RecentAdapter,
    val item: MediaItem
) : View.OnClickListener {
    override fun onClick(v: View) {
        share(adapter.context, item)
    }

    companion object {
        /**
         * Offers the file to other apps through a chooser; the FileProvider's content URI carries
         * a read grant. Type 1 is video, 2 image, anything else audio.
         */
        fun share(context: Context, item: MediaItem) {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = when (item.type) {
                1 -> "video/*"
                2 -> "image/*"
                else -> "audio/*"
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, AppUtils.getFileUri(context, item.path))
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(shareIntent, "Share using ..."))
        }
    }
}
