package app.ads

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

/**
 * SnapPreferenceScroller - помогает заставить RecyclerView
 * скролить элементы с определенной стороны.
 */
class SnapPreferenceScroller(private val snapPreference: Int, context: Context) : LinearSmoothScroller(context) {

    /**
     * Возвращает заданное предпочтение привязки по горизонтали.
     */
    override fun getHorizontalSnapPreference(): Int {
        return snapPreference
    }

    /**
     * Возвращает заданное предпочтение привязки по вертикали.
     */
    override fun getVerticalSnapPreference(): Int {
        return snapPreference
    }
}
