/*
 * Builds a full-width confirmation dialog from a fixed layout, looking up its title, message and
 * two button views once in init and applying typefaces to them. Callers fill the text through
 * setTitle and setMessage. They arm each button with setOkAction or setCancelAction, which send
 * its clicks to ChoiceDialog.onClick.
 */
package dialog

import android.content.Context
import android.widget.TextView
import app.helpers.FontCache
import briririx.toktok.tiktokdownloader.nowatermark.R

class ConfirmDialog(context: Context?) : ChoiceDialog(context) {
    private val titleView: TextView
    private val messageView: TextView
    private val cancelButton: TextView
    private val okButton: TextView


    override fun setTitle(titleId: Int) {
        setTitle(context.resources.getString(titleId))
    }

    /**
     * Writes to the layout's own title view, not the window title; setTitle(Int) resolves the
     * string and ends up here.
     */
    override fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setMessage(message: String?) {
        messageView.text = message
    }

    /**
     * Until this runs the cancel button has no click listener. A null listener keeps the click
     * harmless because onClick checks for null.
     */
    fun setCancelAction(caption: String?, listener: ChoiceListener?) {
        cancelButton.text = caption
        cancelView = cancelButton
        cancelListener = listener
        cancelButton.setOnClickListener(this)
    }

    fun setOkAction(caption: String?, listener: ChoiceListener?) {
        okButton.text = caption
        okView = okButton
        okListener = listener
        okButton.setOnClickListener(this)
    }

    init {
        setContentView(R.layout.dialog_cancel)
        titleView = findViewById(R.id.tv_title)
        messageView = findViewById(R.id.tv_message)
        cancelButton = findViewById(R.id.tv_cancel)
        okButton = findViewById(R.id.tv_ok)
        FontCache.applyTypeface(titleView, "Poppins-Bold.ttf")
        FontCache.applyTypeface(messageView, "Poppins-Light.ttf")
        FontCache.applyTypeface(cancelButton, "Poppins-Bold.ttf")
        FontCache.applyTypeface(okButton, "Poppins-Bold.ttf")
    }
}
