/*
 * Caches typefaces by asset path, so each font file is loaded from assets once, on first use, and
 * then reused for every later TextView.
 */
package app.helpers

import android.graphics.Typeface
import android.widget.TextView

import java.util.HashMap

object FontCache {
    @JvmField
    val typefaceCache = HashMap<String, Typeface>()

    @JvmStatic
    fun applyTypeface(view: TextView, path: String) {
        if (typefaceCache[path] == null) {
            typefaceCache[path] = Typeface.createFromAsset(view.context.assets, path)
        }
        view.setTypeface(typefaceCache[path])
    }
}
