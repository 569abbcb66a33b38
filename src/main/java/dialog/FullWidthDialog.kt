/*
 * Base for dialogs built with a shared style whose window stretches to the screen width once a
 * layout resource is set. A null context throws at construction.
 */
package dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import briririx.toktok.tiktokdownloader.nowatermark.R

/**
 * A Dialog that sets its width full
 */
open class FullWidthDialog(context: Context?) : Dialog(context!!, R.style.CommonDialog) {

    /**
     * Only this overload widens the window; setContentView(View) keeps the default width.
     */
    final override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        val params = window!!.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        window!!.attributes = params
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
