package app.recent

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tonyodev.fetch2.Download
import download.DownloadManager
import java.io.File
import com.tonyodev.fetch2.DownloadStatus
import briririx.toktok.tiktokdownloader.nowatermark.R

/**
 * The running downloads, one row each with the file name and progress. A row leaves the list once
 * its download is finished, cancelled, removed or deleted. The row's action cancels a download
 * still under way and deletes any other, then asks the callback to refresh the list.
 */
class DownloadAdapter(
    val context: Context,
    val callback: BillingCallback
) : RecyclerView.Adapter<DownloadAdapter.DownloadViewHolder>(), ProgressListener {

    val downloads: ArrayList<Download> = ArrayList()
    private val etas = HashMap<Int, Long>()
    private val ended = listOf(DownloadStatus.COMPLETED, DownloadStatus.CANCELLED, DownloadStatus.REMOVED, DownloadStatus.DELETED)

    /** Ids whose row left as ended, so that a group listing read before that does not bring them back. */
    private val finished = HashSet<Int>()

    fun addDownload(download: Download) {
        if (downloads.any { it.id == download.id }) return
        downloads.add(download)
        notifyItemInserted(downloads.size - 1)
        // The screen shows the list and sizes it to the rows only when it is refreshed.
        callback.updateDownloadList()
    }

    /**
     * Takes the group's downloads it does not hold yet, unless they have ended, and drops those no
     * longer in the group. The screen is refreshed only on a change, so its next query ends here.
     */
    override fun onDownloadsChanged(downloads: List<Download>) {
        val added = downloads.filter { download ->
            download.status !in ended && download.id !in finished && this.downloads.none { it.id == download.id }
        }
        val dropped = this.downloads.removeAll { download -> downloads.none { it.id == download.id } }
        if (added.isEmpty() && !dropped) return
        this.downloads.addAll(added)
        notifyDataSetChanged()
        callback.updateDownloadList()
    }

    /**
     * Downloads not in the list are ignored. eta is in milliseconds, -1 when unknown.
     */
    fun updateDownload(download: Download, eta: Long) {
        val position = downloads.indexOfFirst { it.id == download.id }
        if (position < 0) return
        when (download.status) {
            in ended -> {
                finished.add(download.id)
                downloads.removeAt(position)
                etas.remove(download.id)
                notifyItemRemoved(position)
            }
            else -> {
                downloads[position] = download
                etas[download.id] = eta
                notifyItemChanged(position)
            }
        }
    }

    class DownloadViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val fileName: TextView = itemView.findViewById(R.id.tv_download_name)
        val progressBar: ProgressBar = itemView.findViewById(R.id.pb_download)
        val progressText: TextView = itemView.findViewById(R.id.tv_download_progress)
        val actionButton: ImageView = itemView.findViewById(R.id.iv_download_action)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_download, parent, false)
        val holder = DownloadViewHolder(view)
        holder.actionButton.setOnClickListener {
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            val download = downloads[position]
            val manager = DownloadManager.get(context)
            if (download.status == DownloadStatus.QUEUED || download.status == DownloadStatus.DOWNLOADING ||
                download.status == DownloadStatus.ADDED || download.status == DownloadStatus.PAUSED
            ) {
                manager.cancelDownload(download.id)
            } else {
                manager.deleteDownload(download.id)
            }
            callback.updateDownloadList()
        }
        return holder
    }

    override fun onBindViewHolder(holder: DownloadViewHolder, position: Int) {
        val download = downloads[position]
        holder.fileName.text = File(download.file).name
        val progress = download.progress
        holder.progressBar.isIndeterminate = progress < 0 && download.status != DownloadStatus.FAILED
        holder.progressBar.progress = if (progress < 0) 0 else progress
        val eta = etas[download.id] ?: -1L
        holder.progressText.text = when {
            download.status == DownloadStatus.FAILED -> "Failed"
            progress < 0 -> ""
            eta >= 0 -> "$progress% · ${eta / 1000}s left"
            else -> "$progress%"
        }
    }

    override fun getItemCount(): Int = downloads.size
}
