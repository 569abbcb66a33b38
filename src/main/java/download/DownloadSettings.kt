package download

/**
 * Defaults are disabled, one thread, and empty strings for the rest.
 */
class DownloadSettings {
    var enabled = false
    var threads: Int = 1
    var label: String = ""
    var referer: String = ""
    var extension: String = ""
    var folder: String = ""
}
