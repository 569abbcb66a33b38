/*
 * Mutable holder for a download's title, thumbnail, URL and referer, all optional.
 */
package download

class DownloadInfo {
    var title: String? = null
    var thumbnail: String? = null
    var url: String? = null
    var referer: String? = null
}
