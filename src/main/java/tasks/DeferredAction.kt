package tasks

import dialog.RatingDialog

/**
 * Shows the rating dialog when run. kind is the built app's action number (5, show) and selects
 * nothing.
 */
class DeferredAction(private val dialog: RatingDialog, private val kind: Int) : Runnable {
    override fun run() {
        dialog.show()
    }
}
