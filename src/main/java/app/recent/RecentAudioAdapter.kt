/*
 * Backs a RecyclerView of saved items using the item_gallery_h row layout, loading thumbnails
 * through the shared Glide request at thumbnailSize. The list is refreshed through updateList,
 * which diffs the held mediaList against the new list, notifies this adapter and swaps the
 * contents. DeleteAudioCallback calls it after deleting a file. Binding reads mediaList by
 * position and attaches new AudioItemClickListener, AudioShareClickListener and
 * AudioDeleteClickListener instances that capture this adapter and the bound MediaItem.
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
import app.helpers.FontCache
import com.bumptech.glide.RequestBuilder
import download.MediaItem
import java.io.File
import com.bumptech.glide.util.ViewPreloadSizeProvider
import briririx.toktok.tiktokdownloader.nowatermark.R

class RecentAudioAdapter(
    val context: Context,
    val glideRequest: RequestBuilder<Drawable>,
    val preloader: ViewPreloadSizeProvider<MediaItem>,
    val thumbnailSize: Int
) : RecyclerView.Adapter<RecentAudioAdapter.AudioViewHolder>() {

    /**
     * Positions given to onBindViewHolder index into this list, and updateList overwrites it as a
     * whole.
     */
    val mediaList: ArrayList<MediaItem> = ArrayList()

    fun updateList(newMediaList: List<MediaItem>) {
        // The old contents must still be in mediaList when the diff is built, which is why
        // clearing comes after dispatch.
        val diffCallback = MediaDiffCallback(mediaList, newMediaList)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        diffResult.dispatchUpdatesTo(this)
        // The new items are copied into the existing ArrayList instead of keeping the caller's
        // list.
        mediaList.clear()
        mediaList.addAll(newMediaList)
    }

    /**
     * Resolves all row views at creation, so each bind just reuses these references.
     */
    class AudioViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = itemView.findViewById(R.id.iv_thumbnail)
        val kindIcon: ImageView = itemView.findViewById(R.id.iv_kind)
        val fileName: TextView = itemView.findViewById(R.id.tv_file_name)
        val deleteButton: ImageView = itemView.findViewById(R.id.iv_delete)
        val shareButton: ImageView = itemView.findViewById(R.id.iv_share)

        init {
            // Applied once per holder, so the font survives recycling without being set on every
            // bind.
            FontCache.applyTypeface(fileName, "Poppins-Bold.ttf")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_gallery_h, parent, false)
        val holder = AudioViewHolder(view)

        // Let the size provider measure the first thumbnail view
        // setView registers only the first holder, while the preloader has no size and no pending
        // target yet. One measurement then applies to every row.
        preloader.setView(holder.thumbnail)

        return holder
    }

    override fun onBindViewHolder(holder: AudioViewHolder, position: Int, payloads: MutableList<Any>) {
        // Either way the whole row is rebound: the base class routes an empty payload list to the
        // two-argument method, and a non-empty one calls it here.
        if (payloads.isEmpty()) super.onBindViewHolder(holder, position, payloads)
        else onBindViewHolder(holder, position)
    }

    override fun onBindViewHolder(holder: AudioViewHolder, position: Int) {
        val mediaItem = mediaList[position]
        val thumbnail = holder.thumbnail
        val fileName = holder.fileName

        // Loads the file as a file Uri at a fixed square size, for example 200 gives 200x200, and
        // into() replaces any earlier request on the recycled view.
        glideRequest.load(Uri.fromFile(File(mediaItem.path))).override(thumbnailSize).into(thumbnail)

        fileName.text = mediaItem.name

        // 1 = video, 2 = image, otherwise music
        when (mediaItem.type) {
            1 -> {
                holder.kindIcon.visibility = View.VISIBLE
                thumbnail.contentDescription = "Tiktok videos, mp3 downloaded - TikDown"
                holder.kindIcon.setImageResource(R.drawable.ic_video)
            }
            2 -> {
                // The badge is hidden explicitly since a recycled holder may still show an icon
                // from another type.
                holder.kindIcon.visibility = View.GONE
                thumbnail.contentDescription = "Tiktok photo, mp3 downloaded - TikDown"
            }
            else -> {
                holder.kindIcon.visibility = View.VISIBLE
                thumbnail.contentDescription = "Tiktok audio, mp3 downloaded - TikDown"
                holder.kindIcon.setImageResource(R.drawable.ic_music)
            }
        }

        // The row and the thumbnail share one listener instance. New listeners are created on each
        // bind so they capture the item now at this position.
        val clickListener = AudioItemClickListener(this, mediaItem)
        holder.itemView.setOnClickListener(clickListener)
        thumbnail.setOnClickListener(clickListener)
        holder.shareButton.setOnClickListener(AudioShareClickListener(this, mediaItem))
        holder.deleteButton.setOnClickListener(AudioDeleteClickListener(this, mediaItem))
    }

    /**
     * Matches mediaList, which holds the last list passed to updateList.
     */
    override fun getItemCount(): Int = mediaList.size
}
