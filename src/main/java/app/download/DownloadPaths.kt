/*
 * Holds the relative folder paths for saved media, all below Download/TiktokDownload, and a
 * replaceable list of accepted file extensions.
 */
package app.download

import android.os.Environment
import java.io.File

object DownloadPaths {

    // поддерживаемые расширения файлов
    @JvmField
    var segments = listOf("mp4", "avi", "flv", "3gp", "mp3", "m4a", "jpg", "png", "gif")

    @JvmField
    val enabled: Boolean = true

    /**
     * Базовая директория TikTok-загрузок.
     * Относительный путь: Download/TiktokDownload
     */
    @JvmField
    val root: String =
        Environment.DIRECTORY_DOWNLOADS + File.separator + "TiktokDownload"

    /**
     * Each media kind gets its own subfolder of root, e.g. Download/TiktokDownload/Images.
     */
    @JvmField
    val imagesRoot: String = root + File.separator + "Images"

    @JvmField
    val videosRoot: String = root + File.separator + "Videos"

    @JvmField
    val audiosRoot: String = root + File.separator + "Audios"
}
