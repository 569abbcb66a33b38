/*
 * baseName strips only the last extension from a file's name: photo.final.jpg gives photo.final,
 * and README stays README.
 */
package fileutil

import com.android.billingclient.api.s_2
import java.io.File

open class FileNames : s_2() {
    companion object {
        @JvmStatic
        fun baseName(file: File): String {
            val filename = file.name
            val index = filename.lastIndexOf(".")
            return if (index == -1) filename else filename.substring(0, index)
        }
    }
}
