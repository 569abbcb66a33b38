/*
 * Backs a RecyclerView of saved media items, loading each file's thumbnail through a shared Glide
 * request sized to thumbnailSize. updateList diffs the held mediaList against a new list with
 * MediaDiffCallback, notifies this adapter and then replaces the contents. DeleteMediaCallback
 * calls updateList after a successful delete. Each bind reads mediaList by position, sets the name
 * and a type badge, and attaches new click, share and delete listeners that capture this adapter
 * and the bound MediaItem.
 */
package app.recent

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.ads.ShareClickListener
import app.helpers.FontCache
import com.bumptech.glide.RequestBuilder
import download.MediaItem
import java.io.File
import com.bumptech.glide.util.ViewPreloadSizeProvider
import briririx.toktok.tiktokdownloader.nowatermark.R

class RecentAdapter(
    val context: Context,
    val glideRequest: RequestBuilder<Drawable>,
    val preloader: ViewPreloadSizeProvider<MediaItem>,
    val thumbnailSize: Int
) : RecyclerView.Adapter<RecentAdapter.MediaViewHolder>() {

    /**
     * Bind positions index into this list, and updateList replaces its contents wholesale.
     */
    val mediaList: ArrayList<MediaItem> = ArrayList()

    fun updateList(newMediaList: List<MediaItem>) {
        // The diff must compare the list still shown with the incoming one, so it runs before
        // mediaList is cleared. With an empty new list, every row is reported removed.
        val diffCallback = MediaDiffCallback(mediaList, newMediaList)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        diffResult.dispatchUpdatesTo(this)
        // The items are copied into this same ArrayList, so the caller's list object is not kept.
        mediaList.clear()
        mediaList.addAll(newMediaList)
    }

    /**
     * Looks up the row's views once, so binds reuse them without further findViewById calls.
     */
    class MediaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = itemView.findViewById(R.id.iv_thumbnail)
        val kindIcon: ImageView = itemView.findViewById(R.id.iv_kind)
        val fileName: TextView = itemView.findViewById(R.id.tv_file_name)
        val deleteButton: ImageView = itemView.findViewById(R.id.iv_delete)
        val shareButton: ImageView = itemView.findViewById(R.id.iv_share)

        init {
            // The typeface is set once at construction, so recycled holders keep it without
            // redoing it on bind.
            FontCache.applyTypeface(fileName, "Poppins-Bold.ttf")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_gallery, parent, false)
        val holder = MediaViewHolder(view)

        // Let the size provider measure the first thumbnail view
        // setView acts only for the first holder, while the preloader has neither a size nor a
        // pending target. Later holders skip it, so one measurement serves all rows.
        preloader.setView(holder.thumbnail)

        return holder
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int, payloads: MutableList<Any>) {
        // Both branches do a full bind: with no payloads the base class forwards to the
        // two-argument method, and with payloads that method is called directly.
        if (payloads.isEmpty()) super.onBindViewHolder(holder, position, payloads)
        else onBindViewHolder(holder, position)
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        val mediaItem = mediaList[position]
        val thumbnail = holder.thumbnail
        val fileName = holder.fileName

        // override(thumbnailSize) asks Glide for a square image, so 300 gives 300x300 whatever the
        // view measures. into() also replaces any earlier load on this recycled ImageView.
        glideRequest
            .load(Uri.fromFile(File(mediaItem.path)))
            .override(thumbnailSize)
            .into(thumbnail)

        fileName.text = mediaItem.name

        // 1 = video, 2 = image, 3 = music
        when (mediaItem.type) {
            1 -> {
                holder.kindIcon.visibility = View.VISIBLE
                thumbnail.contentDescription = "Tiktok videos, photos downloaded - Tikdown"
                holder.kindIcon.setImageResource(R.drawable.ic_video)
            }
            2 -> {
                // The badge must be hidden explicitly because a recycled holder may still show a
                // video or music icon.
                holder.kindIcon.visibility = View.GONE
                thumbnail.contentDescription = "Tiktok photos, images downloaded - Tikdown"
            }
            3 -> {
                holder.kindIcon.visibility = View.VISIBLE
                thumbnail.contentDescription = "Tiktok auddios, musics downloaded - Tikdown"
                holder.kindIcon.setImageResource(R.drawable.ic_music)
            }
        }

        // One listener serves both the row and the thumbnail, so taps on either act alike.
        // Listeners are rebuilt on each bind to capture the item now at this position.
        val clickListener = RecentItemClickListener(this, mediaItem)
        holder.itemView.setOnClickListener(clickListener)
        thumbnail.setOnClickListener(clickListener)
        holder.shareButton.setOnClickListener(ShareClickListener(this, mediaItem))
        holder.deleteButton.setOnClickListener(RecentDeleteClickListener(this, mediaItem))
    }

    /**
     * Counts mediaList, which updateList keeps equal to the last list it received.
     */
    override fun getItemCount(): Int = mediaList.size
}
