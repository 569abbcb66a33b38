package app.recent

/**
 * The history screen's callbacks: the selection changed, or the saved files must be listed again.
 */
interface StringCodec {
    fun onSelectionChanged()

    fun updateDataChanged()
}
