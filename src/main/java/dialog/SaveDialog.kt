/*
 * Full-width dialog for saving a download, showing folder and file name fields with download and
 * cancel buttons from a fixed layout. Views are found once in init. The buttons and inputs are
 * exposed for callers to wire and read, because this class registers no click handlers and sets
 * neither okView nor cancelView.
 */
package dialog

import android.content.Context
import android.widget.TextView
import app.helpers.FontCache
import briririx.toktok.tiktokdownloader.nowatermark.R

class SaveDialog(context: Context?) : ChoiceDialog(context) {
    private val titleView: TextView
    val downloadButton: TextView
    val cancelButton: TextView
    private val folderLabel: TextView
    val folderInput: TextView
    private val fileNameLabel: TextView
    val fileNameInput: TextView
    /**
     * Plain fields that default to empty; nothing here copies them into or out of the input views.
     */
    var fileName: String = ""
    var folder: String = ""

    override fun setTitle(titleId: Int) {
        setTitle(context.resources.getString(titleId))
    }

    /**
     * Targets the layout's title view rather than the window title.
     */
    override fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    init {
        setContentView(R.layout.dialog_save)
        titleView = findViewById(R.id.tv_title)
        downloadButton = findViewById(R.id.tv_download)
        cancelButton = findViewById(R.id.tv_cancel)
        folderLabel = findViewById(R.id.tv_folder_label)
        fileNameLabel = findViewById(R.id.tv_filename_label)
        folderInput = findViewById(R.id.et_folder)
        fileNameInput = findViewById(R.id.et_filname)
        //Apply fonts to controls
        FontCache.applyTypeface(titleView, "Poppins-Bold.ttf")
        FontCache.applyTypeface(downloadButton, "Poppins-Bold.ttf")
        FontCache.applyTypeface(cancelButton, "Poppins-Bold.ttf")
        FontCache.applyTypeface(folderLabel, "Poppins-SemiBold.ttf")
        FontCache.applyTypeface(folderInput, "Poppins-Light.ttf")
        FontCache.applyTypeface(fileNameLabel, "Poppins-SemiBold.ttf")
        FontCache.applyTypeface(fileNameInput, "Poppins-Light.ttf")
    }
}
