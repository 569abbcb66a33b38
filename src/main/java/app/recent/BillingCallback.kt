package app.recent

/**
 * What the main screen offers its helpers: rescanning the saved files and refreshing the download
 * list.
 */
interface BillingCallback {
    fun updateDataChanged()

    fun updateDownloadList()
}
