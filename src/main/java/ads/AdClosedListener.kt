/*
 * Callback with a single method, run when an ad has been closed.
 */
package ads

fun interface AdClosedListener {
    fun onAdClosed()
}
