// Stand-in for ExoPlayer 2's PlayerView: a view that holds the player it is given and draws nothing.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.exoplayer2.Player

class PlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private var heldPlayer: Player? = null

    val player: Player?
        get() = heldPlayer

    fun setPlayer(player: Player?) {
        heldPlayer = player
    }
}
