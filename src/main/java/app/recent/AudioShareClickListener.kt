package app.recent

import android.view.View
import app.ads.ShareClickListener
import download.MediaItem

/**
 * Shares the list row's file, as the grid's ShareClickListener does.
 */
class AudioShareClickListener(
    val adapter: RecentAudioAdapter,
    val item: MediaItem
) : View.OnClickListener {
    override fun onClick(v: View) {
        ShareClickListener.share(adapter.context, item)
    }
}
