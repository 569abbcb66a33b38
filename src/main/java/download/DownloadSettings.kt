package download

/**
 * Defaults are disabled, error code 1, and empty strings for the rest.
 */
class DownloadSettings {
    var enabled = false
    var errorCode: Int = 1
    var link: String = ""
    var musicUrl: String = ""
    var videoUrl: String = ""
    var thumbnailUrl: String = ""
}
