/*
 * Routes clicks to two callbacks: a click on the view held in okView or cancelView calls the
 * matching listener with this dialog. Subclasses assign those views and register this dialog as
 * their click listener.
 */
package dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View

/**
 * A Dialog with 2 events ok and cancel
 */
open class ChoiceDialog(context: Context?) : FullWidthDialog(context),
    View.OnClickListener {

    var okView: View? = null
    var okListener: ChoiceListener? = null
    var cancelView: View? = null
    var cancelListener: ChoiceListener? = null

    /**
     * Clicks from any other view are ignored. Nothing here dismisses the dialog, so listeners must
     * do that themselves.
     */
    final override fun onClick(v: View) {
        if (v == okView) {
            if (null != okListener) okListener!!.onChoice(this)
        } else if (v == cancelView) {
            if (null != cancelListener) cancelListener!!.onChoice(this)
        }
    }

    /**
     * Implement this interface for Choice button callback
     */
    fun interface ChoiceListener {
        fun onChoice(dialog: Dialog)
    }

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

}
