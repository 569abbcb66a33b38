package toast

import android.content.Context
import android.widget.Toast

/**
 * The toast used on API 25, where the callers show it instead of a plain Toast.
 */
object SafeToast {
    fun make(context: Context, text: CharSequence): Toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
}
