package app.recent

import androidx.recyclerview.widget.DiffUtil
import download.MediaItem

/**
 * Compares the rows shown with a new listing: a row is the same file when its path is the same,
 * and unchanged when its file was not modified since.
 */
class MediaDiffCallback(
    private val oldList: List<MediaItem>,
    private val newList: List<MediaItem>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition].path == newList[newItemPosition].path

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        areItemsTheSame(oldItemPosition, newItemPosition) &&
            oldList[oldItemPosition].timestamp == newList[newItemPosition].timestamp
}
