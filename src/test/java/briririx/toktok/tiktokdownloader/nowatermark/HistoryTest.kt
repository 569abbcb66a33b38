/*
 * Drives ActivityHistory under Robolectric on a fixed 360x640 dp screen, with files written under
 * Download/TiktokDownload by save(), whose modification times set the listing order. Each test
 * builds the screen through visit(), optionally with the SUCCESS extra, then reads RecyclerView
 * rows, started intents, dialogs, toasts and shared preferences. Two ContentProvider classes
 * registered under the media authority answer the MediaStore calls made for delete requests and
 * migration, and record what they receive. waitFor, settle and awaitRows mix virtual main-looper
 * time with real sleeps because listing and deletion finish on background threads.
 */
package briririx.toktok.tiktokdownloader.nowatermark

import android.app.Activity
import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.recent.RecentAdapter
import app.recent.RecentAudioAdapter
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityHistory
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityPlay
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The history screen with files saved under Download/TiktokDownload: listing, the
 * grid/list switch, open, share and delete, the arrival rules after a download, and the one-time
 * media migration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class HistoryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read afresh on each access; gallery_grid_pref, rating_pref, tikdown_remove_ads and k_c_mg1
     * are all checked in the preferences file named after the package.
     */
    private val prefs get() = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
    private val root get() = File(Environment.getExternalStorageDirectory(), "Download/TiktokDownload")

    @Before
    fun setUp() {
        // Toast and dialog shadows are reset so that counts and latest lookups see only this
        // test's.
        StandIn.install()
        ShadowToast.reset()
        ShadowDialog.reset()
    }

    /**
     * Times of 10, 20 and 30 minutes ago give photo, song, clip as the newest-first order. The
     * grid (RecentAdapter, two spans) is the default; iv_kind stays hidden for the image and shows
     * the music or video icon for the others.
     */
    @Test
    fun listsSavedFilesNewestFirstWithTheirKind() {
        save("Videos/clip.mp4", minutesAgo = 30)
        save("Images/photo.jpg", minutesAgo = 10)
        save("Audios/song.mp3", minutesAgo = 20)
        val history = visit().get()

        val rv = history.mRvGallery
        assertTrue(rv.adapter is RecentAdapter)
        assertEquals(2, (rv.layoutManager as GridLayoutManager).spanCount)
        waitFor { names(history) == listOf("photo.jpg", "song.mp3", "clip.mp4") }
        val kinds = rows(history).map { it.findViewById<ImageView>(R.id.iv_kind) }
        assertEquals(View.GONE, kinds[0].visibility)
        assertTrue(kinds[1].isShown && shows(kinds[1], R.drawable.ic_music))
        assertTrue(kinds[2].isShown && shows(kinds[2], R.drawable.ic_video))
    }

    @Test
    fun aRowReusedFromASongShowsTheVideoIconForAVideo() {
        // Twelve songs, 0 to 11 minutes old, list before four clips, 100 to 103 minutes old. The
        // clips are therefore reached only by scrolling, by which point their rows are recycled
        // from song rows, and the video icon must be set again.
        for (i in 0 until 12) save("Audios/song$i.mp3", minutesAgo = i.toLong())
        for (i in 0 until 4) save("Videos/clip$i.mp4", minutesAgo = 100L + i)
        val history = visit().get()
        waitFor { names(history).isNotEmpty() }
        assertClipsShowVideoIcon(history)

        history.mIvSwitch.performClick()
        // Waiting for song0 confirms that the new list adapter has bound rows before scrolling
        // begins.
        waitFor { history.mRvGallery.adapter is RecentAudioAdapter && "song0.mp3" in names(history) }
        assertClipsShowVideoIcon(history)
    }

    /**
     * A switch changes the adapter, the span count from 2 to 1 and the icon to ic_grid. The choice
     * survives the screen's destruction, and switching back stores gallery_grid_pref as true.
     */
    @Test
    fun switchSwapsGridAndListAndIsKeptForTheNextVisit() {
        save("Videos/clip.mp4", minutesAgo = 1)
        val first = visit()
        val history = first.get()
        waitFor { names(history) == listOf("clip.mp4") }

        history.mIvSwitch.performClick()
        assertTrue(history.mRvGallery.adapter is RecentAudioAdapter)
        assertEquals(1, (history.mRvGallery.layoutManager as GridLayoutManager).spanCount)
        assertTrue(shows(history.mIvSwitch, R.drawable.ic_grid))
        waitFor { names(history) == listOf("clip.mp4") }
        first.pause().stop().destroy()

        val next = visit().get()
        assertTrue(next.mRvGallery.adapter is RecentAudioAdapter)
        waitFor { names(next) == listOf("clip.mp4") }
        next.findViewById<View>(R.id.iv_switch).performClick()
        assertTrue(next.mRvGallery.adapter is RecentAdapter)
        assertTrue(shows(next.mIvSwitch, R.drawable.ic_list))
        assertTrue(prefs.getBoolean("gallery_grid_pref", false))
    }

    @Test
    fun tappingARowOrItsThumbnailOpensThePlayerWithThePath() {
        val clip = save("Videos/clip.mp4", minutesAgo = 1)
        val history = visit().get()
        waitFor { names(history).size == 1 }

        // In grid mode the whole row opens the player; in list mode the thumbnail alone does.
        // Either way, ActivityPlay gets filePath set to the file's path.
        rows(history)[0].performClick()
        assertOpened(history, clip)

        history.mIvSwitch.performClick()
        waitFor { history.mRvGallery.adapter is RecentAudioAdapter && names(history).size == 1 }
        rows(history)[0].findViewById<View>(R.id.iv_thumbnail).performClick()
        assertOpened(history, clip)
    }

    @Test
    fun shareOffersTheFileThroughTheFileProvider() {
        save("Images/photo.jpg", minutesAgo = 1)
        val history = visit().get()
        waitFor { names(history).size == 1 }

        rows(history)[0].findViewById<View>(R.id.iv_share).performClick()
        val chooser = shadowOf(history).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals(app.packageName + ".provider", uri.authority)
        assertTrue(uri.path!!, uri.path!!.endsWith("/Download/TiktokDownload/Images/photo.jpg"))
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun deleteAsksThenRemovesTheFileAndRowAndCancelKeepsThem() {
        // clip is one minute old and song two, so clip is row 0.
        val clip = save("Videos/clip.mp4", minutesAgo = 1)
        val song = save("Audios/song.mp3", minutesAgo = 2)
        val history = visit().get()
        waitFor { names(history) == listOf("clip.mp4", "song.mp3") }

        // Grid (DeleteMediaCallback): cancel keeps the file, OK deletes it.
        rows(history)[0].findViewById<View>(R.id.iv_delete).performClick()
        answerLatestDialog(R.id.tv_cancel)
        settle()
        assertTrue(clip.exists())
        assertEquals(listOf("clip.mp4", "song.mp3"), names(history))

        rows(history)[0].findViewById<View>(R.id.iv_delete).performClick()
        answerLatestDialog(R.id.tv_ok)
        // The adapter count drops first, from a background refresh; only after that does waitFor
        // run the looper to lay out the remaining row.
        awaitRows(history, 1)
        waitFor { names(history) == listOf("song.mp3") }
        assertFalse(clip.exists())
        assertEquals(app.getString(R.string.success_delete), ShadowToast.getTextOfLatestToast())

        // List (DeleteAudioCallback).
        history.mIvSwitch.performClick()
        waitFor { history.mRvGallery.adapter is RecentAudioAdapter && names(history).size == 1 }
        rows(history)[0].findViewById<View>(R.id.iv_delete).performClick()
        answerLatestDialog(R.id.tv_ok)
        awaitRows(history, 0)
        waitFor { names(history).isEmpty() }
        assertFalse(song.exists())
    }

    @Test
    fun aFileThatCannotBeDeletedGoesThroughTheMediaStoreRequestAndAConfirmedOneReloads() {
        // A non-empty folder under the media name: File.delete() fails for it, even for root.
        val clip = save("Videos/clip.mp4/part", minutesAgo = 1).parentFile!!
        // FormerMedia finds one item for each query and answers the delete call with a
        // PendingIntent, so the screen goes through the MediaStore request, and the row stays
        // until that request returns.
        Robolectric.setupContentProvider(FormerMedia::class.java, "media")
        val history = visit().get()
        waitFor { names(history) == listOf("clip.mp4") }

        rows(history)[0].findViewById<View>(R.id.iv_delete).performClick()
        answerLatestDialog(R.id.tv_ok)
        // The recorded request supplies the requestCode that dispatchResult needs below.
        val request = shadowOf(history).lastIntentSenderRequest
        assertNotNull("no MediaStore delete request was launched", request)
        settle()
        assertEquals(listOf("clip.mp4"), names(history))

        // The user confirms: the system deletes the file and answers RESULT_OK.
        clip.deleteRecursively()
        // RESULT_OK under the recorded code triggers the reload; the folder is removed first, so
        // the reload finds nothing.
        history.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null)
        waitFor { names(history).isEmpty() }
    }

    /** A file the media store does not list is registered at its own path, and only that row is updated. */
    @Test
    fun anUnlistedFileIsRegisteredAtItsOwnPathForTheDeleteRequest() {
        // As in the previous test, a non-empty folder sits at song.mp3 so that File.delete fails.
        val song = save("Audios/song.mp3/part", minutesAgo = 1).parentFile!!
        val media = Robolectric.setupContentProvider(UnlistedMedia::class.java, "media")
        val history = visit().get()
        waitFor { names(history) == listOf("song.mp3") }

        rows(history)[0].findViewById<View>(R.id.iv_delete).performClick()
        answerLatestDialog(R.id.tv_ok)
        assertNotNull("no MediaStore delete request was launched", shadowOf(history).lastIntentSenderRequest)
        // inserted must hold just the folder's absolute path, sent as _data, and updated just ROW,
        // the Uri that insert returned.
        assertEquals(listOf(song.absolutePath), media.inserted)
        assertEquals(listOf(UnlistedMedia.ROW), media.updated)
    }

    @Test
    fun arrivalWithAdsOnOffersRatingOnlyWhileRatingPrefIsZeroOrTwo() {
        // Each pair is a rating_pref value and whether the rating dialog should appear. With ads
        // on, 0 and 2 show the dialog and no toast, while 1 and 3 show the
        // on_downloading_ad_appear toast instead. Shadows are reset and the screen destroyed
        // between rounds.
        for ((ratingPref, rating) in listOf(0 to true, 2 to true, 1 to false, 3 to false)) {
            ShadowToast.reset()
            ShadowDialog.reset()
            // commit writes synchronously, so the value is in place before visit builds the
            // screen.
            prefs.edit().putInt("rating_pref", ratingPref).commit()
            visit(success = 1).pause().stop().destroy()

            assertEquals("rating_pref $ratingPref", if (rating) 1 else 0, ratingDialogsShown())
            val toast = ShadowToast.getTextOfLatestToast()
            if (rating) assertNull("rating_pref $ratingPref", toast)
            else assertEquals(app.getString(R.string.on_downloading_ad_appear), toast)
        }
    }

    @Test
    fun arrivalWithAdsRemovedShowsSuccessToastAndRatingOnce() {
        // With tikdown_remove_ads true and rating_pref unset, arrival shows exactly one toast,
        // success_download, plus one rating dialog.
        prefs.edit().putBoolean("tikdown_remove_ads", true).commit()
        visit(success = 1)

        assertEquals(app.getString(R.string.success_download), ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(1, ratingDialogsShown())
    }

    @Test
    fun openingFromMenuWithAdsOnShowsNeitherToastNorDialog() {
        // SUCCESS is present as 0 rather than absent.
        visit(success = 0)

        assertEquals(0, ShadowToast.shownToastCount())
        assertEquals(0, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun migrationFromTheFormerFoldersRunsOnce() {
        File(Environment.getExternalStorageDirectory(), "InstSave/Images").mkdirs()
        File(Environment.getExternalStorageDirectory(), "InstSave/Videos").mkdirs()
        // Only the two former folders exist. FormerMedia finds one item per query, so two queries
        // must yield two relative_path updates, one for each target folder.
        val media = Robolectric.setupContentProvider(FormerMedia::class.java, "media")

        visit()
        // The second visit must leave both the query count and the moves unchanged once k_c_mg1 is
        // set, so migration does not run again.
        waitFor { prefs.getBoolean("k_c_mg1", false) }
        assertEquals(2, media.queries)
        assertEquals(
            listOf("Download/TiktokDownload/Images/", "Download/TiktokDownload/Videos/"),
            media.moved
        )

        visit()
        assertEquals(2, media.queries)
        assertEquals(2, media.moved.size)
    }

    /**
     * A MediaStore that holds one item in each queried collection, records the moves and answers
     * a delete request with the confirmation screen's PendingIntent (MediaStore reads "result").
     */
    open class FormerMedia : ContentProvider() {
        @Volatile var queries = 0
        val moved: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

        override fun onCreate() = true
        /**
         * Every query returns one row with _id 7, whatever the uri or selection.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf<Any>(7L)); queries++ }
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?): Int {
            // Records only relative_path; the !! throws if an update arrives without values.
            moved.add(values!!.getAsString("relative_path"))
            return 1
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        /**
         * For any method, the Bundle carries an immutable PendingIntent under result, and
         * launching that is what lastIntentSenderRequest captures.
         */
        override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
            putParcelable("result", PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE))
        }
    }

    /** A MediaStore that lists nothing: it records the path of each row inserted and the rows updated. */
    class UnlistedMedia : FormerMedia() {
        val inserted = mutableListOf<String?>()
        val updated = mutableListOf<Uri>()
        /**
         * An empty cursor means the file is not found, so the screen must insert it itself, as the
         * test asserts.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(arrayOf("_id"))
        /**
         * Whatever the values, insert returns ROW and records _data; update records its target
         * uri.
         */
        override fun insert(uri: Uri, values: ContentValues?) = ROW.also { inserted.add(values!!.getAsString("_data")) }
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 1.also { updated.add(uri) }

        companion object {
            val ROW: Uri = Uri.parse("content://media/external_primary/audio/media/9")
        }
    }

    private fun save(path: String, minutesAgo: Long): File {
        val file = File(root, path)
        file.parentFile!!.mkdirs()
        // The file's content is its own relative path, so every file is non-empty.
        file.writeText(path)
        // Times count back from one fixed instant, so the order depends only on minutesAgo: 10
        // minutes ago is 600000 ms before 0 minutes ago.
        file.setLastModified(1_700_000_000_000L - minutesAgo * 60_000L)
        return file
    }

    /**
     * A null success leaves SUCCESS out entirely, which differs from passing 0. setup runs the
     * screen through resume, and settle then lets background listing progress.
     */
    private fun visit(success: Int? = null): ActivityController<ActivityHistory> {
        val intent = Intent(app, ActivityHistory::class.java)
        if (success != null) intent.putExtra("SUCCESS", success)
        val controller = Robolectric.buildActivity(ActivityHistory::class.java, intent).setup()
        settle()
        return controller
    }

    /** The rows on screen, in adapter order. */
    private fun rows(history: ActivityHistory): List<View> {
        // Only attached children that have an adapter position count, sorted by that position,
        // because child order need not match adapter order after recycling and scrolling.
        val rv: RecyclerView = history.mRvGallery
        return (0 until rv.childCount).map { rv.getChildAt(it) }
            .filter { rv.getChildAdapterPosition(it) != RecyclerView.NO_POSITION }
            .sortedBy { rv.getChildAdapterPosition(it) }
    }

    private fun names(history: ActivityHistory) =
        rows(history).map { it.findViewById<TextView>(R.id.tv_file_name).text.toString() }

    /**
     * Compares drawable constant states, which match when both drawables come from the same
     * resource.
     */
    private fun shows(view: ImageView, drawable: Int) =
        view.drawable.constantState == ContextCompat.getDrawable(view.context, drawable)!!.constantState

    /** Scrolls down (rows leaving the screen are reused) until the last clip shows. */
    private fun assertClipsShowVideoIcon(history: ActivityHistory) {
        // Each round scrolls 100 px before checking, so rows leaving the top are recycled for the
        // ones below.
        waitFor { history.mRvGallery.scrollBy(0, 100); "clip3.mp4" in names(history) }
        val clips = rows(history).filter { it.findViewById<TextView>(R.id.tv_file_name).text.endsWith(".mp4") }
        assertTrue(clips.all { shows(it.findViewById(R.id.iv_kind), R.drawable.ic_video) })
    }

    private fun assertOpened(history: ActivityHistory, file: File) {
        val opened = shadowOf(history).nextStartedActivity
        assertEquals(ActivityPlay::class.java.name, opened.component!!.className)
        assertEquals(file.path, opened.getStringExtra("filePath"))
    }

    private fun answerLatestDialog(button: Int) {
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(button).performClick()
        assertFalse(dialog.isShowing)
    }

    /**
     * A dialog counts as a rating dialog when it contains rating_bar.
     */
    private fun ratingDialogsShown() =
        ShadowDialog.getShownDialogs().count { it.findViewById<View>(R.id.rating_bar) != null }

    /**
     * Ten rounds of 100 ms looper time and 30 ms real sleep, about 300 ms of real time.
     */
    private fun settle() {
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(30)
        }
    }

    /**
     * The delete callbacks refresh the adapter from a background thread: this waits for it without
     * running the main looper, so that no layout runs meanwhile.
     */
    private fun awaitRows(history: ActivityHistory, count: Int) {
        val end = System.currentTimeMillis() + 10_000
        while (history.mRvGallery.adapter!!.itemCount != count) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Checks before idling and returns nothing; the condition may itself act, as the scroll in
     * assertClipsShowVideoIcon does.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }
}
