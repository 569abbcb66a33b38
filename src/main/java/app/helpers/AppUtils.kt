/*
 * AppUtils groups stateless helpers for a media-download app. It builds and lists a folder tree
 * under the primary external storage root and turns its files into MediaItem lists sorted newest
 * first. It also turns a file path into a MediaStore delete request, inserting a row when none
 * exists yet. Smaller helpers pick unique file names, decode base64, read text from files or the
 * clipboard, set up a WebView, hash strings and sanitise text. The ad functions share the
 * NativeAdManager and NativeAdHelper singletons: show* installs a per-screen listener on one of
 * them, and that listener later calls loadNativeAd when remote-config values allow it.
 */
package app.helpers

import ads.AdContainer
import ads.NativeAdHelper
import ads.NativeAdManager
import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentSender
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.Audio
import android.provider.MediaStore.Images
import android.provider.MediaStore.Video
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import app.download.DownloadPaths
import com.google.firebase.crashlytics.FirebaseCrashlytics
import download.MediaItem
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.Buffer
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object AppUtils {
    /**
     * mkdir creates one path level only, so the root folder is made before the three media
     * folders. Each folder is created only when missing, so repeated calls change nothing once the
     * tree exists.
     */
    fun ensureDirectories() {
        val mRootPath = File(getExternalRoot(), DownloadPaths.root)
        if (!mRootPath.exists()){
            mRootPath.mkdir()
        }
        val videoPath = File(getExternalRoot(), DownloadPaths.videosRoot)
        val imagePath = File(getExternalRoot(),DownloadPaths.imagesRoot)
        val audioPath= File(getExternalRoot(),DownloadPaths.audiosRoot)
        if (videoPath.exists().not()) {
            videoPath.mkdir()
        }
        if (imagePath.exists().not()) {
            imagePath.mkdir()
        }
        if (audioPath.exists().not()) {
            audioPath.mkdir()
        }
    }

    // 1: videos, 2: images, anything else: audio
    fun listFilesOfType(type: Int): Array<File>? {
        // The folder is created first so a missing folder lists as an empty array. listFiles still
        // returns null when the path is not a directory or cannot be read, and its order is not
        // defined.
        val videoPath = when (type) {
            1 -> File(getExternalRoot(), DownloadPaths.videosRoot)
            2 -> File(getExternalRoot(), DownloadPaths.imagesRoot)
            else -> File(getExternalRoot(), DownloadPaths.audiosRoot)
        }
        if (videoPath.exists().not()) {
            videoPath.mkdir()
        }
        return videoPath.listFiles()
    }
    /**
     * Finds the MediaStore image row whose _data column equals the file's absolute path, turns its
     * id into a content URI (id 42 gives EXTERNAL_CONTENT_URI/42), and wraps that URI in a system
     * delete request. The caller must launch the returned IntentSender, for example with
     * startIntentSenderForResult, so the user can confirm. The file is removed only after that
     * confirmation.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    fun createImageDeleteRequest(context: Context, file: File): IntentSender? {
        var pictureUri: Uri? = null
        val path = file.absolutePath
        val cur: Cursor? =
            context.contentResolver.query(Images.Media.EXTERNAL_CONTENT_URI, arrayOf("_id"), "_data=? ", arrayOf(path), null)
        if (cur != null && cur.moveToFirst()) {
            // The projection holds only _id, so the column index is 0. Only the first matching row
            // is used when several rows share the path.
            val imageId: Int = cur.getInt(cur.getColumnIndex("_id"))
            cur.close()
            pictureUri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, "" + imageId)
        } else {
            cur?.close()
            // When no row exists but the file does, a row is inserted for the file's own path so
            // the delete request has a URI to target. If the file is gone or the insert returns
            // null, the method returns null.
            if (file.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val resolver =  context.contentResolver
                    val picCollection =
                        Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    val picDetail = ContentValues()
                    picDetail.put(Images.Media.DISPLAY_NAME, file.name)
                    picDetail.put(Images.Media.MIME_TYPE,"image/jpg")
                    picDetail.put(Images.Media.DATA, path)
                    // The row is inserted with IS_PENDING set to 1 at the file's path. A separate
                    // update of that row then writes IS_PENDING 0.
                    picDetail.put(Images.Media.IS_PENDING, 1)
                    val finaluri = resolver.insert(picCollection, picDetail)
                    // The values are cleared so the follow-up update writes only IS_PENDING and
                    // not the name, type and path again.
                    picDetail.clear()
                    picDetail.put(Images.Media.IS_PENDING, 0)
                    if (finaluri != null) resolver.update(finaluri, picDetail, null, null)
                    pictureUri = finaluri
                } else {
                    val picDetail = ContentValues()
                    picDetail.put(Images.Media.DATA, path)
                    pictureUri = context.contentResolver.insert(
                        Images.Media.EXTERNAL_CONTENT_URI,
                        picDetail
                    )
                }
            }
        }
        // createDeleteRequest takes a collection of URIs; here it is always one item.
        if (pictureUri!=null) {
            val editPendingIntent: PendingIntent =
                MediaStore.createDeleteRequest(context.contentResolver, arrayListOf(pictureUri))
            return editPendingIntent.getIntentSender()
        }
        return  null
    }

    @RequiresApi(Build.VERSION_CODES.R)
    fun createAudioDeleteRequest(context: Context,file: File): IntentSender? {
        var pictureUri: Uri? = null
        val path = file.absolutePath
        val cur: Cursor? =
            context.contentResolver.query(Audio.Media.EXTERNAL_CONTENT_URI, arrayOf("_id"), "_data=? ", arrayOf(path), null)
        if (cur != null && cur.moveToFirst()) {
            val imageId: Int = cur.getInt(cur.getColumnIndex("_id"))
            cur.close()
            pictureUri = Uri.withAppendedPath(Audio.Media.EXTERNAL_CONTENT_URI, "" + imageId)
        } else {
            cur?.close()
            if (file.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val resolver = context.contentResolver
                    val picCollection = Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    val picDetail = ContentValues()
                    picDetail.put(Audio.Media.DISPLAY_NAME, file.name)
                    picDetail.put(Audio.Media.MIME_TYPE,"audio/*")
                    picDetail.put(Audio.Media.DATA, path)
                    picDetail.put(Audio.Media.IS_PENDING, 1)
                    val finaluri = resolver.insert(picCollection, picDetail)
                    picDetail.clear()
                    picDetail.put(Audio.Media.IS_PENDING, 0)
                    if (finaluri != null) resolver.update(finaluri, picDetail, null, null)
                    pictureUri = finaluri
                } else {
                    val picDetail = ContentValues()
                    picDetail.put(Images.Media.DATA, path)
                    pictureUri = context.contentResolver.insert(
                        Audio.Media.EXTERNAL_CONTENT_URI,
                        picDetail
                    )
                }
            }
        }
        if (pictureUri!=null) {
            val editPendingIntent: PendingIntent =
                MediaStore.createDeleteRequest(context.contentResolver, arrayListOf(pictureUri))
            return editPendingIntent.getIntentSender()
        }
        return  null
    }

    /**
     * Same flow as the image version, against the video collection. A row inserted on Q and later
     * is typed "video/mp4".
     */
    @RequiresApi(Build.VERSION_CODES.R)
    fun createVideoDeleteRequest(context: Context, file: File): IntentSender? {
        var pictureUri: Uri? = null
        val path = file.absolutePath
        val cur: Cursor? =
            context.contentResolver.query(Video.Media.EXTERNAL_CONTENT_URI, arrayOf("_id"), "_data=? ", arrayOf(path), null)
        if (cur != null && cur.moveToFirst()) {
            val imageId: Int = cur.getInt(cur.getColumnIndex("_id"))
            cur.close()
            pictureUri = Uri.withAppendedPath(Video.Media.EXTERNAL_CONTENT_URI, "" + imageId)
        } else {
            cur?.close()
            if (file.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val resolver = context.contentResolver
                    val picCollection = Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    val picDetail = ContentValues()
                    picDetail.put(Video.Media.DISPLAY_NAME, file.name)
                    picDetail.put(Video.Media.MIME_TYPE,"video/mp4")
                    picDetail.put(Video.Media.DATA, path)
                    picDetail.put(Video.Media.IS_PENDING, 1)
                    val finaluri = resolver.insert(picCollection, picDetail)
                    picDetail.clear()
                    picDetail.put(Video.Media.IS_PENDING, 0)
                    if (finaluri != null) resolver.update(finaluri, picDetail, null, null)
                    pictureUri = finaluri
                } else {
                    val picDetail = ContentValues()
                    picDetail.put(Images.Media.DATA, path)
                    pictureUri = context.contentResolver.insert(
                        Video.Media.EXTERNAL_CONTENT_URI,
                        picDetail
                    )
                }
            }
        }
        if (pictureUri!=null) {
            val editPendingIntent: PendingIntent =
                MediaStore.createDeleteRequest(context.contentResolver, arrayListOf(pictureUri))
            return editPendingIntent.getIntentSender()
        }
        return  null
    }

    /**
     * Tries base.ext first, then base-1.ext, base-2.ext and so on, recursing once per taken name.
     * For example, if clip.mp4 and clip-1.mp4 exist in dir, the result is "dir/clip-2.mp4". The
     * result joins dir and name with a literal "/", and only checks for existence, so a file
     * created afterwards can still take the name.
     */
    fun uniqueFileName(dir: String, baseName: String, ext: String, attempt: Int): String {
        if (attempt > 0){
            val name = ("$baseName-$attempt.$ext")
            return if (File(dir, name).exists().not()) {
                "$dir/$name"
            } else {
                uniqueFileName(dir, baseName, ext, attempt + 1)
            }
        }else {
            val name = ("$baseName.$ext")
            return if (File(dir, name).exists().not()) {
                "$dir/$name"
            } else {
                uniqueFileName(dir, baseName, ext, attempt + 1)
            }
        }
    }

    /**
     * Base64.DEFAULT accepts padding and line breaks. Malformed input throws
     * IllegalArgumentException, which is caught here and gives "". The decoded bytes are read as
     * UTF-8, and invalid sequences become replacement characters.
     */
    fun decodeBase64(input: String): String {
        return try {
            val decoded = Base64.decode(input, Base64.DEFAULT)
            String(decoded, Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    // Skips a three-character prefix before decoding
    fun decodePrefixedBase64(input: String): String {
        // Input shorter than three characters makes substring throw here, before decodeBase64's
        // catch can apply.
        return decodeBase64(input.substring(3))
    }

    fun getExtension(filename: String): String {
        // The result keeps the dot and takes only the text after the last one: "a.tar.gz" gives
        // ".gz", "report" gives "", and ".hidden" gives ".hidden".
        return if (filename.contains(".")) { filename.substring(filename.lastIndexOf(".")) } else ""
    }

    /**
     * Type 3 reaches listFilesOfType's else branch, which is the audio folder, so each MediaItem's
     * last argument matches the 1/2/3 codes. A null listing just adds nothing for that type.
     */
    fun listSavedFiles(): List<MediaItem> {
        val filesList = mutableListOf<MediaItem>()

        listFilesOfType(1)?.forEach { file ->
            filesList.add(MediaItem(file.lastModified(), file.name, file.path, 1))
        }
        listFilesOfType(2)?.forEach { file ->
            filesList.add(MediaItem(file.lastModified(), file.name, file.path , 2))
        }
        listFilesOfType(3)?.forEach { file ->
            filesList.add(MediaItem(file.lastModified(), file.name, file.path, 3))
        }

        if (filesList.size > 1) {
            // Newest lastModified first. The size check only skips sorting lists of zero or one
            // item.
            filesList.sortByDescending { it.timestamp }
        }
        return filesList
    }

    fun getExternalRoot(): String {
        // Every folder path built in this object is resolved against this primary shared storage
        // root.
        return Environment.getExternalStorageDirectory().path
    }

    /**
     * Walks the ContextWrapper chain through baseContext until it reaches an Activity. An
     * application or service context, or a null, ends the walk with null.
     */
    fun findActivity(context: Context?): Activity? {
        if (context == null) {
            return null
        }
        if (context is Activity) {
            return context
        }
        return if (context is ContextWrapper) findActivity(
            context.baseContext
        ) else null
    }


    /**
     * Reads the whole file into memory. use closes the reader and the FileInputStream under it,
     * and a missing file raises FileNotFoundException, an IOException, so it returns null.
     */
    fun readFileText(path: String): String? {
        return try {
            val file = File(path)
            val fis = FileInputStream(file)
            InputStreamReader(fis, Charsets.UTF_8).buffered().use { reader ->
                reader.readText()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Only the first clip item is read. A null clip or item, or any exception such as a missing
     * clipboard service, gives null.
     */
    fun getClipboardText(context: Context?): String? {
        if (context == null) return null // Ensure the context is valid.
        try {
            val clipboard: ClipboardManager =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = clipboard.primaryClip
            if (clip != null) {
                val item = clip.getItemAt(0)
                if (item != null) {
                    return clipItemText(context, item).toString()
                }
            }
        } catch (e: java.lang.Exception) {
        }
        return null
    }

    fun clipItemText(context: Context, clipItem: ClipData.Item): CharSequence {
        var style: CharSequence? = clipItem.getText()
        if (style != null) return style
        var stream: FileInputStream? = null
        val uri = clipItem.getUri()
        if (uri != null) {
            try {
                val afd = context.contentResolver.openTypedAssetFileDescriptor(uri, "text/*", null)
                stream = afd!!.createInputStream()
                val reader = InputStreamReader(stream, "UTF-8")
                val builder = StringBuilder(128)
                val buffer = CharArray(8192)
                var len: Int
                // read returns -1 at end of stream, so the loop stops then, and also on a
                // zero-length read. Text arrives in chunks of up to 8192 characters.
                while ((reader.read(buffer).also { len = it }) > 0) {
                    builder.append(buffer, 0, len)
                }
                return "" + builder
            } catch (ignored: FileNotFoundException) {
            } catch (e: IOException) {
                return "" + e
            } finally {
                if (stream != null) {
                    try {
                        stream.close()
                    } catch (ignored: IOException) {
                    }
                }
            }
            return "" + uri
        }
        val intent = clipItem.getIntent()
        if (intent != null) return intent.toUri(Intent.URI_INTENT_SCHEME)
        return ""
    }

    fun getFileUri(mContext: Context, file: String?): Uri {
        val yourFile = File(file)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(mContext,
                mContext.getApplicationContext().getPackageName() + ".provider", yourFile)
        } else {
            Uri.fromFile(yourFile)
        }
    }

    /**
     * All settings are applied before loadUrl so the first page load uses them. An initial scale
     * of 1 with overview mode and a wide viewport fits the page to the view's width. Zoom gestures
     * work but on-screen zoom buttons stay hidden. A null client makes the !! throw before
     * anything loads.
     */
    fun setupWebView(webView: WebView, webViewClient: WebViewClient?, url: String) {
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            webView.isHorizontalScrollBarEnabled = false
            webView.isVerticalScrollBarEnabled = false
            webView.setInitialScale(1)
            webView.settings.setLoadsImagesAutomatically(true)
            webView.webViewClient = webViewClient!!
            webView.settings.allowFileAccess = false
            webView.settings.domStorageEnabled = true
            webView.settings.minimumFontSize = 13
            webView.settings.loadWithOverviewMode = true
            webView.settings.useWideViewPort = true
            webView.settings.setSupportZoom(true)
            webView.settings.builtInZoomControls = true
            webView.settings.displayZoomControls = false
            webView.settings.javaScriptEnabled = true
            webView.loadUrl(url)
    }


    /**
     * toByteArray encodes as UTF-8. The 16-byte digest becomes 32 lowercase hex characters, and
     * "%02x" prints a negative byte as its unsigned value, so -1 gives "ff".
     */
    fun md5Hex(inString: String): String {
    val md = MessageDigest.getInstance("MD5")
    val result = md.digest(inString.toByteArray())
    return result.joinToString("") {
        "%02x".format(it)
    }
    }

    /**
     * The shared NativeAdManager gets this screen's container and listener, replacing any earlier
     * screen's. A cached valid ad is bound at once; otherwise binding is posted to the view's
     * message queue so it runs after pending layout. Any exception is swallowed, leaving the
     * container visible and empty.
     */
    fun showNativeAd(context: Context?, adContainer: FrameLayout) {

        try {
            val nativeAdManager = NativeAdManager.instance
            val container = AdContainer(adContainer)
            nativeAdManager.container = container
            nativeAdManager.readyListener = NativeAdManagerListener(nativeAdManager, context, adContainer)
            //show cached ads
            adContainer.visibility = View.VISIBLE
            if (nativeAdManager.getValidNativeAd() != null) {
                nativeAdManager.bindContainer(context, container)
            } else {
                adContainer.post { nativeAdManager.bindContainer(context, container) }
            }

        } catch (e: Exception) {

        }
    }

    /**
     * NativeAdManager's ready listener for a screen's native ad container.
     */
    class NativeAdManagerListener(
        private val nativeAdManager: NativeAdManager,
        private val context: Context?,
        val adContainer: FrameLayout
    ) : NativeAdManager.NativeAdReadyListener {
                    /**
                     * Acts only when remote "ads_after_main_check" is 2. curTime is in seconds and
                     * is compared with lastLoadTime plus "adnative_interval": with curTime 1000
                     * and lastLoadTime 940, an interval of 60 gives 60 >= 60 and reloads, while
                     * 120 hides the container. A finishing or destroyed Activity, or a null
                     * context, skips the reload. The coroutine scope is created per call and is
                     * not tied to any lifecycle.
                     */
                    override fun onReady() {
                        if (FirebaseRemoteConfig.getInstance().getLong("ads_after_main_check") == 2L) {
                            val curTime: Long = System.currentTimeMillis() / 1000
                            val adDateInternal: Long = FirebaseRemoteConfig.getInstance().getLong("adnative_interval")
                            val finalADTime = adDateInternal
                            if (curTime - nativeAdManager.lastLoadTime >= finalADTime) {
                                var canShowAd = true
                                context?.let {
                                    if (it is Activity) {
                                        if (it.isFinishing || it.isDestroyed) {
                                            canShowAd = false
                                        }
                                    }
                                }
                                if (canShowAd) {
                                    context?.let { ctx ->
                                        CoroutineScope(Dispatchers.IO).launch {
                                            loadNativeAd(ctx, adContainer)
                                        }
                                    }
                                }
                            } else {
                                adContainer.visibility = View.GONE
                            }
                        }
                    }
    }

    /**
     * renderAd runs twice. The first call happens while the helper still holds its previous
     * refresh listener, and the second after this container's listener is installed. Exceptions
     * are swallowed.
     */
    fun showHomeAd(context: Context?, adContainer: FrameLayout) {
        try {
            NativeAdHelper.getInstance().renderAd(context, adContainer)
            val nativeAdHelper = NativeAdHelper.getInstance()
            nativeAdHelper.refreshListener = NativeAdHelperListener(nativeAdHelper, context, adContainer)
            nativeAdHelper.renderAd(context, adContainer)
        } catch (e: Exception) {
        }
    }

    /**
     * NativeAdHelper's refresh listener for a screen's native ad container.
     */
    class NativeAdHelperListener(
        private val nativeAdHelper: NativeAdHelper,
        private val context: Context?,
        val adContainer: FrameLayout
    ) : NativeAdHelper.AdRefreshListener {
                    /**
                     * Same gate as NativeAdManagerListener.onReady: remote check value 2, the
                     * elapsed seconds since the helper's lastLoadTime compared with
                     * "adnative_interval", and a live Activity. Otherwise the container is hidden
                     * when the interval has not passed.
                     */
                    override fun onAdRefreshed() {
                        if (FirebaseRemoteConfig.getInstance().getLong("ads_after_main_check") == 2L) {
                            val curTime: Long = System.currentTimeMillis() / 1000
                            if (curTime - nativeAdHelper
                                    .lastLoadTime >= FirebaseRemoteConfig.getInstance()
                                    .getLong("adnative_interval")
                            ) {
                                var canShowAd = true
                                context?.let {
                                    if (it is Activity) {
                                        if (it.isFinishing || it.isDestroyed) {
                                            canShowAd = false
                                        }
                                    }
                                }
                                if (canShowAd) {
                                    context?.let { ctx ->
                                        CoroutineScope(Dispatchers.IO).launch {
                                            loadNativeAd(ctx, adContainer)
                                        }
                                    }
                                }
                            } else {
                                adContainer.visibility = View.GONE
                            }
                        }
                    }
    }

    /**
     * Loads a fresh native ad from the network the remote "ad_sdk" picks (2: NativeAdHelper,
     * anything else: NativeAdManager) and keeps adContainer for it, so the ad is bound there when
     * it arrives. The managers are driven on the main thread.
     */
    suspend fun loadNativeAd(context: Context, adContainer: FrameLayout) = withContext(Dispatchers.Main) {
        if (FirebaseRemoteConfig.getInstance().getLong("ad_sdk") == 2L) {
            NativeAdHelper.getInstance().loadAd(context)
            NativeAdHelper.getInstance().renderAd(context, adContainer)
        } else {
            NativeAdManager.instance.loadNativeAd(context)
            // A fresh AdContainer around the same FrameLayout replaces whatever container the
            // manager held, so a later ready callback binds into this screen's view.
            NativeAdManager.instance.container = AdContainer(adContainer)
        }
    }

    // Replaces every code point outside printable ASCII with '?'
    fun toAsciiSafe(input: String): String {
        // The fast path scans code points and returns the input itself when all lie in 32..126, so
        // nothing is allocated. At the first other code point, the clean prefix is copied into an
        // okio Buffer and the rest is rewritten one code point at a time. A surrogate pair such as
        // an emoji counts as one code point, so "a\tb😀" becomes "a?b?".
        val length = input.length
        var i = 0
        while (i < length) {
            val codePoint = input.codePointAt(i)
            if (codePoint > 31 && codePoint < 127) {
                i += Character.charCount(codePoint)
                continue
            }
            val buffer = Buffer()
            buffer.writeUtf8(input, 0, i)
            while (i < length) {
                val current = input.codePointAt(i)
                buffer.writeUtf8CodePoint(if (current > 31 && current < 127) current else '?'.code)
                i += Character.charCount(current)
            }
            return buffer.readUtf8()
        }
        return input
    }

    /**
     * Creates the target folder, then sets RELATIVE_PATH on each MediaStore row to the folder's
     * path string plus a separator, so "/storage/emulated/0/Foo" is written as
     * "/storage/emulated/0/Foo/". API 30 and later use the update overload that takes a Bundle;
     * older versions use the selection form. A failing URI, such as a row this app does not own,
     * is reported to Crashlytics and the loop moves on to the next URI.
     */
    fun moveMediaToDir(context: Context, mediaUris: List<Uri>, targetDirPath: String) {
        targetDirPath.let { fileUriPath: String ->
            val targetDir = File(fileUriPath)
            if (targetDir.exists().not()){
                // mkdir makes only the last path level, so the folder is created only when its
                // parent already exists.
                targetDir.mkdir()
            }
            val values = ContentValues()
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "$targetDir${File.separator}")
            mediaUris.forEach {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            context.contentResolver.update(it, values, null)
                    } else {
                        context.contentResolver.update(it, values, null, null)
                    }
                }catch (e: Exception){
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
    }

}
