package tasks

import dialog.RatingDialog

/**
 * Shows the rating dialog when run.
 */
class DeferredAction(private val dialog: RatingDialog) : Runnable {
    override fun run() {
        dialog.show()
    }
}
