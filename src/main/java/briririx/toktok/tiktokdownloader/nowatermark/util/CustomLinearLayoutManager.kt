package briririx.toktok.tiktokdownloader.nowatermark.util

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * The download list's vertical layout manager.
 */
class CustomLinearLayoutManager(context: Context) : LinearLayoutManager(context)
