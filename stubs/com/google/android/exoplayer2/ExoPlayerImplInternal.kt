// Stand-in for ExoPlayer 2's ExoPlayerImplInternal: the playback thread. On message 17 it keeps the
// playlist it is sent, on message 7 it confirms the release and ends; it loads and renders nothing.
package com.google.android.exoplayer2

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.google.android.exoplayer2.source.ShuffleOrder

class ExoPlayerImplInternal {
    class MediaSourceListUpdateMessage(
        val mediaSourceHolders: List<MediaSourceList.MediaSourceHolder>,
        val shuffleOrder: ShuffleOrder,
        val windowIndex: Int,
        val positionUs: Long
    )

    val releaseTimeoutMs = 500L

    @Volatile
    var released = false

    @Volatile
    var mediaSourceHolders: List<MediaSourceList.MediaSourceHolder> = emptyList()

    val internalPlaybackThread = HandlerThread("ExoPlayer:Playback").apply { start() }
    val handler = Handler(internalPlaybackThread.looper) { msg -> handleMessage(msg) }

    private fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            17 -> mediaSourceHolders = (msg.obj as MediaSourceListUpdateMessage).mediaSourceHolders
            7 -> {
                synchronized(this) {
                    released = true
                    (this as Object).notifyAll()
                }
                internalPlaybackThread.quit()
            }
        }
        return true
    }

    /**
     * Waits on this object's monitor, which the caller holds, until condition holds or timeoutMs
     * has passed; an interrupt restarts the wait and is passed on afterwards.
     */
    fun waitUninterruptibly(condition: () -> Boolean, timeoutMs: Long) {
        var timedOut = false
        var wasInterrupted = false
        while (!condition() && !timedOut) {
            try {
                (this as Object).wait(timeoutMs)
                timedOut = true
            } catch (e: InterruptedException) {
                wasInterrupted = true
            }
        }
        if (wasInterrupted) Thread.currentThread().interrupt()
    }
}
