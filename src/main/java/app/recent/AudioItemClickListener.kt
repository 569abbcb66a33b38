package app.recent

import android.content.Intent
import android.view.View
import download.MediaItem
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityPlay

/**
 * Opens the list row's file in ActivityPlay, which reads its path from "filePath".
 */
class AudioItemClickListener(
    val adapter: RecentAudioAdapter,
    val item: MediaItem
) : View.OnClickListener {
    override fun onClick(v: View) {
        val intent = Intent(adapter.context, ActivityPlay::class.java)
        intent.putExtra("filePath", item.path)
        adapter.context.startActivity(intent)
    }
}
