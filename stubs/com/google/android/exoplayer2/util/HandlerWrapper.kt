// Stand-in for ExoPlayer 2's HandlerWrapper: a Handler on the given looper; `f()` (its decompiled
// name) drops every pending callback and message.
package com.google.android.exoplayer2.util

import android.os.Handler
import android.os.Looper

class HandlerWrapper(looper: Looper) {
    private val handler = Handler(looper)

    fun post(runnable: Runnable): Boolean = handler.post(runnable)

    fun f() {
        handler.removeCallbacksAndMessages(null)
    }
}
