// Stand-in for ExoPlayer 2's AnalyticsCollector: keeps the last time of each event and sends the
// events to its listeners on the player's thread.
package com.google.android.exoplayer2.analytics

import android.os.Looper
import android.os.SystemClock
import android.util.SparseArray
import com.google.android.exoplayer2.util.HandlerWrapper
import com.google.android.exoplayer2.util.ListenerSet

class AnalyticsCollector {
    val eventTimes = SparseArray<AnalyticsListener.EventTime>()
    val listeners = ListenerSet<AnalyticsListener>()
    val handler = HandlerWrapper(Looper.getMainLooper())

    fun generateCurrentPlayerMediaPeriodEventTime(): AnalyticsListener.EventTime =
        AnalyticsListener.EventTime(SystemClock.elapsedRealtime())

    fun sendEvent(eventTime: AnalyticsListener.EventTime, eventFlag: Int, event: (AnalyticsListener) -> Unit) {
        eventTimes.put(eventFlag, eventTime)
        listeners.sendEvent(eventFlag, event)
    }
}
