// Stand-in for ExoPlayer 2's AnalyticsListener: the player events an analytics listener hears.
package com.google.android.exoplayer2.analytics

interface AnalyticsListener {
    /** When an event happened, on the elapsed-realtime clock. */
    class EventTime(val realtimeMs: Long)

    fun onPlayerReleased(eventTime: EventTime) {}
}
