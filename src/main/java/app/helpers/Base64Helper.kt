/*
 * Wraps Android's Base64 decoding in a shared decoder instance that turns a Base64 string into
 * UTF-8 text.
 */
package app.helpers

import android.util.Base64

import java.nio.charset.Charset

object Base64Helper {

    @JvmField
    val decoder = Base64Decoder()

    class Base64Decoder {
        fun decode(input: String): String {
            var result = ""
            // Malformed Base64 throws here, outside the try, so that error reaches the caller.
            val decoded = Base64.decode(input, Base64.DEFAULT)
            try {
                result = String(decoded, Charset.forName("UTF-8"))
            } catch (ignored: Exception) {
            }
            return result
        }
    }
}
