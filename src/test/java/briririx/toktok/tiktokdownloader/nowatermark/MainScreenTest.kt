/*
 * Drives ActivityMain under Robolectric: type or paste a link, check it, save the photo, and react
 * to update data, the apps list, gallery permission and the top buttons, asserting on the screen's
 * own public views and fields. Each test calls launch(), which records the controller so tearDown
 * can destroy every screen it built and undo the shared changes: this app's entry in
 * StandIn.server.updates and the mv_2_new remote value. Background work finishes off the main
 * thread, so the helpers loop the main looper and sleep real time until a view shows the expected
 * state. SharedPreferences time stamps gate the update check and the apps list.
 */
package briririx.toktok.tiktokdownloader.nowatermark

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityHistory
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityMain
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivitySetting
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedDrawable
import dialog.ConfirmDialog
import dialog.SaveDialog
import download.DownloadSettings
import java.io.File
import java.time.Duration
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/** The main screen's jobs, through ActivityMain's own views and the stand-in services. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class MainScreenTest {

    /**
     * The getter opens the preferences file named after the package on every read, so a value
     * written by a test through commit() is seen by the next read.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
    private val updates get() = StandIn.server.updates
    /**
     * Every controller from launch(), kept so tearDown can take each screen down to destroy in
     * lifecycle order.
     */
    private val controllers = ArrayList<ActivityController<ActivityMain>>()
    /**
     * This package's entry in the update data before the test. It is null when there was none.
     */
    private var ownEntry: JSONObject? = null

    @Before
    fun setUp() {
        StandIn.install()
        // Saved before any test replaces the entry with another package's data.
        ownEntry = updates.optJSONObject(app.packageName)
    }

    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        // JSONObject.put with a null value removes the key, so a missing entry stays missing
        // afterwards.
        updates.put(app.packageName, ownEntry)
        FirebaseRemoteConfig.getInstance().setValue("mv_2_new", 0)
        // Clears Glide's process-wide instance, so the next test does not reuse image requests or
        // caches.
        Glide.tearDown()
    }

    // ---- check a link ----

    @Test
    fun goodLinksShowTheirOwnResults() {
        val main = launch()
        // The link has surrounding spaces and a newline, and the check must still succeed.
        val first = check(main, "  $LINK_A \n")
        assertTrue(first.enabled)
        assertTrue(main.mTvSaveVideo.isEnabled && main.mTvSavePhoto.isEnabled && main.mTvRepost.isEnabled)
        assertEquals(View.VISIBLE, main.mIvKind.visibility)
        assertEquals(View.GONE, main.mTvResultError.visibility)
        // Passing null accepts the first bitmap Glide shows. For LINK_B the call passes thumbA, so
        // it waits until the picture changes.
        val thumbA = thumbnail(main, null)

        val second = check(main, LINK_B)
        assertTrue(second.enabled)
        assertNotEquals(first.thumbnailUrl, second.thumbnailUrl)
        assertNotEquals(first.videoUrl, second.videoUrl)
        val thumbB = thumbnail(main, thumbA)
        // sameAs compares pixels, so two equal pictures fail even when they are different Bitmap
        // objects.
        assertFalse("both links show the same thumbnail", thumbA.sameAs(thumbB))
    }

    @Test
    fun invalidTextShowsInvalidLink() {
        val main = launch()
        // Plain words, and a URL whose path looks like a video but whose host is not one the
        // screen accepts. Both must give invalid_link.
        for (text in listOf("just some words", "https://example.com/video/7234567890123456789")) {
            check(main, text)
            // The input text is the assertion message, so a failure names the case.
            assertEquals(text, main.getString(R.string.invalid_link), main.mTvResultError.text.toString())
            assertEquals(View.GONE, main.mIvThumbnail.visibility)
            assertFalse(main.mTvSaveVideo.isEnabled)
        }
    }

    @Test
    fun noNetworkShowsConnectionFailed() {
        val main = launch()
        // From here the request cannot connect. The screen must still show the result panel with
        // the error, and a toast.
        StandIn.networkOff()
        main.mEtInputUrl.setText(LINK_A)
        click(main, R.id.tv_check_url)
        assertEquals(main.getString(R.string.connection_failed), main.mTvResultError.text.toString())
        assertEquals(View.VISIBLE, main.mClResult.visibility)
        assertEquals(main.getString(R.string.check_internet_connection), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unreadableLinkShowsNotFound() {
        val main = launch()
        // A link to a profile with no video path. It reaches the server, but no usable result
        // comes back, so the save buttons stay off.
        val result = check(main, StandIn.link("https://www.", "@someone"))
        assertFalse(result.enabled)
        assertEquals(main.getString(R.string.not_found), main.mTvResultError.text.toString())
        assertEquals(View.GONE, main.mIvThumbnail.visibility)
    }

    @Test
    fun sameTextReusesItsResultButNotAConnectionFailure() {
        val main = launch()
        val first = check(main, LINK_A)
        click(main, R.id.tv_check_url)
        // Reused at once: no spinner, no new request replacing the result.
        assertEquals(View.GONE, main.mRlDonwloadProgress.visibility)
        settle()
        // Same object, so the second click neither parsed again nor replaced the stored result.
        assertSame(first, main.parseResult)

        StandIn.networkOff()
        click(main, R.id.tv_check_url)
        assertEquals(main.getString(R.string.connection_failed), main.mTvResultError.text.toString())
        StandIn.networkOn()
        click(main, R.id.tv_check_url)
        // A visible spinner right after the click means a new request started instead of showing
        // the stored failure again.
        assertEquals("a connection failure was reused", View.VISIBLE, main.mRlDonwloadProgress.visibility)
        waitUntil("the new check") { main.mRlDonwloadProgress.visibility == View.GONE }
        assertNotSame(first, main.parseResult)
        assertTrue(main.parseResult.enabled)
        assertEquals(View.GONE, main.mTvResultError.visibility)
    }

    // ---- paste and clear ----

    @Test
    fun pasteChecksTheClipboardLink() {
        // The clipboard is filled before launch, so the screen finds the link when paste is
        // pressed.
        clipboard().setPrimaryClip(ClipData.newPlainText("link", LINK_B))
        val main = launch()
        click(main, R.id.tv_paste_url)
        assertEquals(LINK_B, main.mEtInputUrl.text.toString())
        waitUntil("the pasted link's result") { main.mRlDonwloadProgress.visibility == View.GONE }
        assertTrue(main.parseResult.enabled)
        assertEquals(View.VISIBLE, main.mImgClear.visibility)

        click(main, R.id.img_clear)
        assertEquals("", main.mEtInputUrl.text.toString())
        assertEquals(View.GONE, main.mImgClear.visibility)
        // After clear, the paste button shows its normal caption again.
        assertEquals(main.getString(R.string.btn_paste), main.mTvPasteUrl.text.toString())
    }

    @Test
    fun pasteWithoutClipboardLinkFallsBackToDefaultUrl() {
        clipboard().setPrimaryClip(ClipData.newPlainText("text", "no link here"))
        val main = launch()
        click(main, R.id.tv_paste_url)
        // The clipboard held no link, so the field stays empty and the invalid-link error shows.
        assertEquals("", main.mEtInputUrl.text.toString())
        assertEquals(main.getString(R.string.invalid_link), main.mTvResultError.text.toString())
        assertEquals(View.VISIBLE, main.mTvResultError.visibility)

        main.mEtInputUrl.setText("x")
        click(main, R.id.img_clear)
        // After a paste that found no link, clearing sets the paste caption to default_url instead
        // of btn_paste.
        assertEquals(main.getString(R.string.default_url), main.mTvPasteUrl.text.toString())
    }

    // ---- save photo ----

    @Test
    fun savePhotoWritesTheJpegUnderImages() {
        // With storage granted, the start-up and save paths run without the permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val external = Environment.getExternalStorageDirectory()
        // Only the Download folder is made here. The Images folder under it must come from the
        // screen's start-up, which the next assertion checks.
        File(external, Environment.DIRECTORY_DOWNLOADS).mkdirs()
        val images = File(external, "Download/TiktokDownload/Images")
        val main = launch()
        assertTrue("the start made no download folders", images.isDirectory)
        val result = check(main, LINK_A)

        click(main, R.id.tv_save_photo)
        val dialog = ShadowDialog.getLatestDialog() as SaveDialog
        assertTrue(dialog.isShowing)
        assertEquals(images.path, dialog.folderInput.text.toString())
        // The file name is the assertion message, so a wrong prefix shows in the failure.
        assertTrue(dialog.fileName, dialog.fileName.startsWith("Tikdown-image-"))
        dialog.downloadButton.performClick()
        assertFalse(dialog.isShowing)

        // The save runs in the background. The test then expects ActivityHistory to open with
        // SUCCESS 1, which it polls for.
        val told = waitForStartedActivity()
        assertEquals(ActivityHistory::class.java.name, told.component?.className)
        assertEquals(1, told.getIntExtra("SUCCESS", -1))
        val saved = File(images, dialog.fileName + ".jpg")
        assertTrue("no $saved", saved.isFile)
        // The saved file must be byte for byte what the thumbnail URL serves, fetched again
        // through the app's own HTTP client.
        assertArrayEquals(download(result.thumbnailUrl), saved.readBytes())
        assertTrue("not handed to the media scanner", saved.path in ShadowMediaScannerConnection.getSavedPaths())
    }

    // ---- update notice ----

    @Test
    fun updateDialogForAnOutdatedVersion() {
        // Serves the LITE package's update entry as this app's own, which the screen must answer
        // with the update message.
        updates.put(app.packageName, updates.getJSONObject(LITE))
        val main = launch()
        val dialog = waitForDialog(null)
        assertEquals(main.getString(R.string.new_version_update_message), message(dialog))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the click's posted work before reading the started intent.
        shadowOf(Looper.getMainLooper()).idle()
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${app.packageName}", store.dataString)
    }

    @Test
    fun upgradeDialogForAMovedAppWhenEnabled() {
        val moved = updates.getJSONObject(MOVED)
        updates.put(app.packageName, moved)
        launch()
        settle()
        // With mv_2_new at 0, the moved-app entry gives no dialog.
        assertNull("upgrade shown with mv_2_new off", ShadowDialog.getLatestDialog())

        FirebaseRemoteConfig.getInstance().setValue("mv_2_new", 1)
        // The first launch stored a check time. Without removing it, the three-hour gate would
        // skip the second launch's check.
        prefs.edit().remove("kk_c_v_t").commit()
        val main = launch()
        val dialog = waitForDialog(null)
        assertEquals(moved.getString("WelcomeMsg"), message(dialog))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("market://details?id=${moved.getString("NewPackageID")}", shadowOf(app).nextStartedActivity.dataString)
        // Sending the user to the new package's store page leaves this screen running.
        assertFalse(main.isFinishing)
    }

    @Test
    fun noUpdateDialogForTheCurrentVersion() {
        launch()
        settle()
        // A launch that finds nothing still stores the check time.
        assertTrue(prefs.getLong("kk_c_v_t", 0) > 0)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun updateCheckRunsAtMostEveryThreeHours() {
        updates.put(app.packageName, updates.getJSONObject(LITE))
        launch()
        val first = waitForDialog(null)
        first.dismiss()
        val stamp = prefs.getLong("kk_c_v_t", 0)

        // Worked numbers: THREE_HOURS is 10,800,000 ms. Moving the stamp 10,740,000 ms back makes
        // the last check 2 h 59 min old, still inside the window.
        val recent = stamp - THREE_HOURS + 60_000
        prefs.edit().putLong("kk_c_v_t", recent).commit()
        launch()
        settle()
        assertSame("checked again within 3 hours", first, ShadowDialog.getLatestDialog())
        assertEquals(recent, prefs.getLong("kk_c_v_t", 0))

        // Now the last check is 3 h 1 min old, so the launch must check again and show a dialog
        // that is not the first one.
        prefs.edit().putLong("kk_c_v_t", stamp - THREE_HOURS - 60_000).commit()
        launch()
        waitForDialog(first)
        assertTrue(prefs.getLong("kk_c_v_t", 0) >= stamp)
    }

    // ---- apps list ----

    @Test
    fun appsListIsSavedAtMostEveryThirtyMinutes() {
        val file = File(app.filesDir, "ads_apps.lf")
        // Built like launch() but keeps the controller, so the same screen can be paused and
        // resumed below.
        val controller = Robolectric.buildActivity(ActivityMain::class.java).setup().also { controllers.add(it) }
        // The list is written in the background into ads_apps.lf as a JSON array. The test expects
        // it to be non-empty.
        waitUntil("the apps list") { file.length() > 0 }
        assertTrue(JSONArray(file.readText()).length() > 0)
        val stamp = prefs.getLong("k_g_m_t", 0)

        file.delete()
        // THIRTY_MINUTES is 1,800,000 ms. Moving the stamp 1,740,000 ms back makes the last fetch
        // 29 minutes old.
        prefs.edit().putLong("k_g_m_t", stamp - THIRTY_MINUTES + 60_000).commit()
        // Resuming the screen again is where the test expects the time-gated fetch to run.
        controller.pause().resume()
        settle()
        // The file was deleted above, so its absence shows no fetch happened.
        assertFalse("fetched again within 30 minutes", file.exists())

        // Now 31 minutes old, so resuming must fetch and write the file again.
        prefs.edit().putLong("k_g_m_t", stamp - THIRTY_MINUTES - 60_000).commit()
        controller.pause().resume()
        waitUntil("the apps list again") { file.length() > 0 }
    }

    // ---- gallery and its permission dialog ----

    @Test
    fun galleryAsksForStoragePermissionWithTwoButtons() {
        val main = launch()
        // No storage permission is granted yet, so the gallery button asks first.
        click(main, R.id.iv_gallery)
        val cancelled = ShadowDialog.getLatestDialog() as ConfirmDialog
        assertTrue(cancelled.isShowing)
        cancelled.findViewById<View>(R.id.tv_cancel).performClick()
        assertFalse(cancelled.isShowing)
        // Cancel only closes the dialog and starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)

        click(main, R.id.iv_gallery)
        val confirmed = ShadowDialog.getLatestDialog() as ConfirmDialog
        // Each click builds a new dialog, not the cancelled one shown again.
        assertNotSame(cancelled, confirmed)
        confirmed.findViewById<View>(R.id.tv_ok).performClick()
        assertFalse(confirmed.isShowing)
        // The cancel button shows the caption it is given.
        ConfirmDialog(main).apply { setCancelAction("Keep", null) }.findViewById<TextView>(R.id.tv_cancel).let {
            assertEquals("Keep", it.text.toString())
        }
        // OK opens this app's details page in system settings.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        click(main, R.id.iv_gallery)
        val history = shadowOf(app).nextStartedActivity
        assertEquals(ActivityHistory::class.java.name, history.component?.className)
        // With permission, the gallery opens ActivityHistory with SUCCESS 0, where a finished save
        // sends 1.
        assertEquals(0, history.getIntExtra("SUCCESS", -1))
    }

    @Test
    fun menuTikTokAndDownloadPanelButtons() {
        val main = launch()
        click(main, R.id.iv_menu)
        assertEquals(ActivitySetting::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        click(main, R.id.iv_ig)
        // TikTok is not installed, so the button opens its store page.
        assertEquals("market://details?id=$TIKTOK", shadowOf(app).nextStartedActivity.dataString)
        val pm = shadowOf(app.packageManager)
        val tiktok = ComponentName(TIKTOK, "$TIKTOK.Main")
        // Installs the package with a launcher activity, so a launch intent for it resolves. The
        // same button must then start that activity.
        pm.installPackage(PackageInfo().apply { packageName = TIKTOK })
        pm.addActivityIfNotPresent(tiktok)
        pm.addIntentFilterForActivity(tiktok, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        click(main, R.id.iv_ig)
        assertEquals(tiktok, shadowOf(app).nextStartedActivity.component)

        click(main, R.id.iv_download)
        assertEquals(View.VISIBLE, main.mRlDownloadList.visibility)
        click(main, R.id.iv_close_download_list)
        assertEquals(View.GONE, main.mRlDownloadList.visibility)
    }

    // ---- helpers ----

    private fun launch(): ActivityMain {
        // setup() takes the screen through create, start and resume.
        val controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        controllers.add(controller)
        // Runs the work start-up posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        // Takes every activity start-up launched off the queue, so a test's nextStartedActivity
        // only sees starts from its own actions.
        while (shadowOf(app).nextStartedActivity != null) Unit
        return controller.get()
    }

    private fun click(main: ActivityMain, id: Int) {
        // performClick returns false when the view has no click listener, so an unwired button
        // fails here.
        assertTrue(main.findViewById<View>(id).performClick())
    }

    /** Types the text, presses check and waits for the result panel. */
    private fun check(main: ActivityMain, text: String): DownloadSettings {
        main.mEtInputUrl.setText(text)
        click(main, R.id.tv_check_url)
        // The spinner going away marks the end of the check, whether it succeeded or failed.
        waitUntil("the result of $text") { main.mRlDonwloadProgress.visibility == View.GONE }
        return main.parseResult
    }

    /** The thumbnail Glide put into iv_thumbnail, once it differs from [before]. */
    private fun thumbnail(main: ActivityMain, before: Bitmap?): Bitmap {
        var bitmap: Bitmap? = null
        waitUntil("the thumbnail") {
            // Glide shows a RoundedDrawable here. Copying its source bitmap keeps a snapshot that
            // later loads into the view cannot change.
            bitmap = (main.mIvThumbnail.drawable as? RoundedDrawable)?.sourceBitmap?.copy(Bitmap.Config.ARGB_8888, false)
            bitmap != null && (before == null || !before.sameAs(bitmap))
        }
        return bitmap!!
    }

    private fun waitForDialog(other: Any?): AlertDialog {
        // A dialog identical to other does not count, so passing the previous dialog waits for a
        // new one.
        waitUntil("the update dialog") { ShadowDialog.getLatestDialog().let { it != null && it !== other } }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        return dialog
    }

    private fun waitForStartedActivity(): Intent {
        var intent: Intent? = null
        // Reading nextStartedActivity removes it from the queue, so the loop keeps the first one
        // it finds.
        waitUntil("a started activity") { shadowOf(app).nextStartedActivity.also { intent = it } != null }
        return intent!!
    }

    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun clipboard() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * use closes the response after reading the whole body.
     */
    private fun download(url: String): ByteArray =
        App.httpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // The deadline is 10 s of real time, in nanoseconds.
        val end = System.nanoTime() + 10_000_000_000L
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.nanoTime() < end)
            // Each round moves the main looper's clock 20 ms and sleeps 30 ms of real time, so
            // background threads and their posted results both make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(30)
        }
        // Once the condition holds, one more idle runs anything the last step posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets background work that should change nothing have its chance. */
    private fun settle() {
        // Twenty rounds of 50 ms, about 1 s of looper time and 1 s of real time. This is long
        // enough for work that should change nothing to show if it does.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    companion object {
        val LINK_A = StandIn.link("https://www.", "@someone/video/7234567890123456789")
        val LINK_B = StandIn.link("https://vm.", "ZMabc123/")
        const val TIKTOK = "com.ss.android.ugc.trill"
        const val LITE = "briririx.toktok.tiktokdownloader.lite"
        const val MOVED = "briririx.toktok.tiktokdownloader"
        /**
         * 10,800,000 ms, the minimum gap the tests expect between update checks. THIRTY_MINUTES,
         * 1,800,000 ms, plays the same part for the apps list.
         */
        const val THREE_HOURS = 3 * 60 * 60 * 1000L
        const val THIRTY_MINUTES = 30 * 60 * 1000L
    }
}
