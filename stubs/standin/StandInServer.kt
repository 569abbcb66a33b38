// Stand-in for the web services the app calls (the two link converters, the update check, the apps list, purchase verification): one local HTTP server that answers by the shape of the request.
package standin

import app.helpers.AppUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.Random
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Listens on 127.0.0.1 at a free port. It never looks at the host or path a request was meant
 * for: a JSON body with "url" is the first link converter, a multipart form is the second, a
 * JSON body with "PackageID" is the update check, a GET with "ap" is the apps list and a JSON
 * list of purchases is purchase verification. Its only paths are those of the media it serves
 * itself, computed from the link a converter was given.
 */
class StandInServer private constructor(private val http: HttpServer) {

    val port: Int get() = http.address.port

    /** The update check's table, read from standin/updates.json: package -> its newest version. */
    val updates: JSONObject = resource("updates")

    private val apps: JSONArray = resource("apps").getJSONArray("apps")

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        try {
            val query = exchange.requestURI.rawQuery ?: ""
            val media = MEDIA.find(exchange.requestURI.path ?: "")
            when {
                exchange.requestMethod != "POST" && param(query, "ap") != null ->
                    reply(exchange, 200, appsList(param(query, "ap")!!).toString().toByteArray())
                exchange.requestMethod != "POST" && media != null ->
                    serveMedia(exchange, media.groupValues[1], media.groupValues[2])
                exchange.requestMethod == "POST" -> answerPost(exchange, exchange.requestBody.readBytes())
                else -> reply(exchange, 404, NOT_FOUND.toByteArray())
            }
        } catch (e: Exception) {
            runCatching { reply(exchange, 500, "{}".toByteArray()) }
        } finally {
            exchange.close()
        }
    }

    private fun answerPost(exchange: HttpExchange, body: ByteArray) {
        val text = String(body, Charsets.ISO_8859_1).trim()
        val (code, answer) = when {
            text.startsWith("--") -> secondConverter(formField(text, "url"))
            text.startsWith("[") -> 200 to refusePurchases(JSONArray(text))
            text.startsWith("{") -> {
                val json = JSONObject(String(body, Charsets.UTF_8))
                when {
                    json.has("url") -> firstConverter(json.getString("url"))
                    json.has("PackageID") -> 200 to updateCheck(json.getString("PackageID"))
                    else -> 400 to "{}"
                }
            }
            else -> 400 to "{}"
        }
        reply(exchange, code, answer.toByteArray())
    }

    /** Answers as the first converter: the media links point at this server. */
    private fun firstConverter(link: String): Pair<Int, String> {
        val id = videoId(link) ?: return 404 to NOT_FOUND
        // The answer's field names, learnt from the program's own decoder and constant.
        val n = AppUtils.decodePrefixedBase64(FIRST_NAMES).split(";")
        val local = "http://127.0.0.1:$port"
        fun item(kind: String, ext: String) = JSONObject()
            .put(n[0], local + mediaPath(kind, id, ext)).put(n[4], "$id.$ext").put(n[5], ext).put(n[6], kind)
        val answer = JSONObject()
            .put(n[0], JSONArray().put(item("video", "mp4")).put(item("music", "mp3")))
            .put(n[1], JSONObject().put(n[3], title(id)))
            .put(n[2], local + mediaPath("thumb", id, "jpg"))
        return 200 to answer.toString()
    }

    /** Answers as the second converter: its media are paths, which the app joins to its own base. */
    private fun secondConverter(link: String?): Pair<Int, String> {
        val id = link?.let { videoId(it) } ?: return 404 to NOT_FOUND
        // The answer's field names, learnt from the program's own decoder and constant.
        val k = AppUtils.decodePrefixedBase64(SECOND_NAMES).split(",")
        val data = JSONObject()
            .put(k[5], id)
            .put(k[6], title(id))
            .put(k[7], mediaPath("thumb", id, "jpg"))
            .put(k[8], mediaPath("video", id, "mp4"))
            .put(k[9], mediaPath("video", id, "mp4"))
            .put(k[10], mediaPath("music", id, "mp3"))
        val answer = JSONObject().put(k[0], 0).put(k[1], data).put(k[2], k[4]).put(k[3], data)
        return 200 to answer.toString()
    }

    /** The newest version and, where the app moved, its new package; no entry, no update. */
    private fun updateCheck(packageId: String): String {
        val entry = updates.optJSONObject(packageId) ?: JSONObject()
        return JSONObject()
            .put("Active", entry.optInt("Active", 1))
            .put("CurrentCodeVersion", entry.optInt("CurrentCodeVersion", 0))
            .put("WelcomeMsg", entry.optString("WelcomeMsg", ""))
            .put("NewPackageID", entry.opt("NewPackageID") ?: JSONObject.NULL)
            .put("Banner", entry.optInt("Banner", 1))
            .put("Popup", entry.optInt("Popup", 1))
            .put("Native", entry.optInt("Native", 1))
            .toString()
    }

    /** The apps of the data file, but the one that asks. */
    private fun appsList(packageId: String): JSONArray {
        val list = JSONArray()
        for (i in 0 until apps.length()) {
            val app = apps.getJSONObject(i)
            if (app.optString("PackageID") != packageId) list.put(app)
        }
        return list
    }

    /** A purchase check: every purchase is refused. */
    private fun refusePurchases(purchases: JSONArray): String {
        val list = JSONArray()
        for (i in 0 until purchases.length()) {
            list.put(JSONObject().put("pID", purchases.getJSONObject(i).optString("pID")).put("valid", false))
        }
        return JSONObject().put("Success", true).put("PList", list).toString()
    }

    private fun serveMedia(exchange: HttpExchange, kind: String, id: String) {
        when (kind) {
            "video" -> reply(exchange, 200, video(id))
            "music" -> reply(exchange, 200, music(id))
            else -> reply(exchange, 200, thumbnail(id))
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        if (exchange.requestMethod == "HEAD") {
            exchange.responseHeaders.set("Content-Length", bytes.size.toString())
            exchange.sendResponseHeaders(code, -1)
        } else {
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    companion object {
        private const val NOT_FOUND = "{}"

        // The program's own encoded constants (UrlCheckCoroutine, VideoApi), copied as they are.
        private const val FIRST_NAMES = "V5adXJsO21ldGE7dGh1bWI7dGl0bGU7bmFtZTtleHQ7dHlwZQ=="
        private const val SECOND_NAMES =
            "b2QY29kZSxkYXRhLG1zZyxkYXRhLHN1Y2Nlc3MsaWQsdGl0bGUsY292ZXIsd21wbGF5LGhkcGxheSxtdXNpYw=="

        private val MEDIA = Regex("/standin/(video|music|thumb)/([A-Za-z0-9]+)\\.(?:mp4|mp3|jpg)$")

        /** Starts a server on 127.0.0.1 at a free port. */
        @JvmStatic
        fun start(): StandInServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val server = StandInServer(http)
            http.createContext("/") { server.handle(it) }
            http.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "standin").apply { isDaemon = true } }
            http.start()
            return server
        }

        private fun resource(name: String): JSONObject {
            val stream = StandInServer::class.java.getResourceAsStream("/standin/$name.json")
                ?: throw IllegalStateException("standin/$name.json is not on the class path")
            return JSONObject(stream.use { String(it.readBytes(), Charsets.UTF_8) })
        }

        private fun param(query: String, name: String): String? = query.split("&")
            .firstOrNull { it.substringBefore("=") == name }
            ?.let { URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }

        /** The value of a multipart form's text field, or null. */
        private fun formField(form: String, name: String): String? {
            val delimiter = form.substringBefore("\r\n")
            for (part in form.split(delimiter)) {
                val head = part.substringBefore("\r\n\r\n")
                if (!head.contains("name=\"$name\"")) continue
                val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                return String(value.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            }
            return null
        }

        /**
         * The video id of a link: the number after /video/ (or /photo/, /v/), or the code of a short
         * link (vm., vt. or /t/). Null when there is none.
         */
        fun videoId(link: String): String? {
            val uri = try {
                URI(link.trim())
            } catch (e: Exception) {
                return null
            }
            val host = uri.host ?: return null
            if (uri.scheme?.lowercase() != "http" && uri.scheme?.lowercase() != "https") return null
            val path = uri.path ?: return null
            Regex("/(?:video|photo|v)/(\\d+)").find(path)?.let { return it.groupValues[1] }
            val short = Regex("^/(?:t/)?([A-Za-z0-9]{5,})/?$").find(path) ?: return null
            return if (host.startsWith("vm.") || host.startsWith("vt.") || path.startsWith("/t/")) short.groupValues[1] else null
        }

        private fun mediaPath(kind: String, id: String, ext: String) = "/standin/$kind/$id.$ext"

        private fun title(id: String) = "Stand-in video $id #downloader"

        /** An MP4 file type box, then a free box that carries the id and bytes drawn from it. */
        fun video(id: String): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(box("ftyp", "isom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp41".toByteArray()))
            out.write(box("free", "stand-in video $id\n".toByteArray() + filler(id, 32 * 1024)))
            return out.toByteArray()
        }

        /** An ID3v2.3 tag whose title is the id, then bytes drawn from it. */
        fun music(id: String): ByteArray {
            val text = byteArrayOf(0) + "Stand-in music $id".toByteArray()
            val frame = "TIT2".toByteArray() + int32(text.size) + byteArrayOf(0, 0) + text
            val size = frame.size
            val header = "ID3".toByteArray() + byteArrayOf(3, 0, 0) +
                byteArrayOf((size shr 21 and 0x7f).toByte(), (size shr 14 and 0x7f).toByte(), (size shr 7 and 0x7f).toByte(), (size and 0x7f).toByte())
            return header + frame + filler(id, 16 * 1024)
        }

        /** A small JPEG (9:16) in a colour drawn from the id, with stripes of a second one. */
        fun thumbnail(id: String): ByteArray {
            val hash = id.hashCode()
            val hue = ((hash ushr 8) and 0xffff) / 65536f
            val back = Color.HSBtoRGB(hue, 0.6f, 0.85f)
            val stripe = Color.HSBtoRGB((hue + 0.5f) % 1f, 0.5f, 0.95f)
            val width = 180
            val height = 320
            val gap = 16 + (hash and 0x1f)
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    image.setRGB(x, y, if ((x + y) % gap < gap / 3) stripe else back)
                }
            }
            val out = ByteArrayOutputStream()
            ImageIO.write(image, "jpg", out)
            return out.toByteArray()
        }

        private fun box(type: String, payload: ByteArray) = int32(payload.size + 8) + type.toByteArray() + payload

        private fun int32(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())

        private fun filler(id: String, base: Int): ByteArray {
            val random = Random(id.hashCode().toLong())
            val bytes = ByteArray(base + (id.hashCode() and 0xfff))
            random.nextBytes(bytes)
            return bytes
        }
    }
}
