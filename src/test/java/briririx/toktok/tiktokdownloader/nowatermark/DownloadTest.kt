/*
 * Drives the main screen's save-video and save-music flow end to end under Robolectric. setUp
 * types a link and presses check until parseResult is ready. Each test then opens a SaveDialog
 * through openSave, presses its download button and reads the outcome from the download list
 * adapter, the files on external storage and the activities started. waitFor and settle mix
 * main-looper idling with real sleeps, because the download engine works on its own handler
 * threads while UI callbacks land on the main looper. Two tests park the engine's downloadHandler
 * on a CountDownLatch so a download stays queued while they act on it, and release it in a finally
 * block.
 */
package briririx.toktok.tiktokdownloader.nowatermark

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.download.DownloadPaths
import app.recent.DownloadAdapter
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityHistory
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityMain
import com.tonyodev.fetch2.Download
import dialog.SaveDialog
import download.DownloadEventListener
import download.DownloadManager
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import com.tonyodev.fetch2.DownloadStatus
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/**
 * Save video and save music on the main screen: a checked link, SaveDialog's download
 * button, the download engine fetching the stand-in's media into Download/TiktokDownload, the
 * download list and the hand-over to history.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    /**
     * StandInServer.videoId must recognise this link; otherwise the !! throws while the test class
     * is being constructed, so every test fails at once.
     */
    private val link = StandIn.link("https://www.", "@someone/video/7234567890123456789")
    private val id = StandInServer.videoId(link)!!
    /**
     * mainScreenCreatedAgainListsTheRunningDownload reassigns main to a second screen, so rowView
     * and historyStarted always read the current one; first keeps the controller that setUp built
     * so that test can destroy it.
     */
    private lateinit var main: ActivityMain
    private lateinit var first: ActivityController<ActivityMain>

    /** Opens the main screen and checks the link as a user does: type it, press check. */
    @Before
    fun setUp() {
        // Runs before any activity is built, so whatever it installs is in place when ActivityMain
        // is created.
        StandIn.install()
        // Creates the external Download directory up front, since every saved file lands beneath
        // it.
        File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs()
        first = Robolectric.buildActivity(ActivityMain::class.java).setup()
        main = first.get()
        main.mEtInputUrl.setText(link)
        main.findViewById<View>(R.id.tv_check_url)!!.performClick()
        // Checking finishes asynchronously. The wait ends only when parseResult is enabled,
        // belongs to this very link rather than an earlier one, and the save-video button is
        // enabled, so openSave later finds a clickable button.
        waitFor("the link's check gave no result") {
            main.parseResult.takeIf { it.enabled && it.link == link && main.mTvSaveVideo.isEnabled }
        }
    }

    /**
     * The dialog proposes the videos root and a name of Tikdown-video plus twelve digits. Clicking
     * download closes it and shows the download list; on success, history opens with SUCCESS = 1
     * and the list hides again. The saved bytes must equal what StandInServer serves for this id,
     * under the proposed name plus .mp4.
     */
    @Test
    fun saveVideoLandsUnderVideosAndOpensHistory() {
        val dialog = openSave(R.id.tv_save_video)
        assertEquals(dir(DownloadPaths.videosRoot).path, dialog.folderInput.text.toString())
        assertTrue(dialog.fileName, dialog.fileName.matches(Regex("Tikdown-video-\\d{12}")))
        dialog.downloadButton.performClick()
        assertFalse(dialog.isShowing)
        assertEquals(View.VISIBLE, main.mRlDownloadList.visibility)

        val history = waitForHistory()
        assertEquals(1, history.getIntExtra("SUCCESS", 0))
        assertEquals(View.GONE, main.mRlDownloadList.visibility)
        assertArrayEquals(StandInServer.video(id), File(dir(DownloadPaths.videosRoot), dialog.fileName + ".mp4").readBytes())
    }

    /** Music takes the result's other source (musicUrl) into Audios; a taken name gets "-1". */
    @Test
    fun saveMusicLandsUnderAudiosBesideATakenName() {
        val dialog = openSave(R.id.tv_save_music)
        assertEquals(dir(DownloadPaths.audiosRoot).path, dialog.folderInput.text.toString())
        assertTrue(dialog.fileName, dialog.fileName.matches(Regex("Tikdown-music-\\d{12}")))
        // Pre-creating the exact target forces the collision path: for example,
        // Tikdown-music-123456789012.mp3 already taken means the download must go to
        // Tikdown-music-123456789012-1.mp3, and the older file must keep its text.
        val taken = File(dir(DownloadPaths.audiosRoot), dialog.fileName + ".mp3")
        taken.parentFile!!.mkdirs()
        taken.writeText("saved before")
        dialog.downloadButton.performClick()

        assertEquals(1, waitForHistory().getIntExtra("SUCCESS", 0))
        assertEquals("saved before", taken.readText())
        assertArrayEquals(StandInServer.music(id), File(taken.parentFile, dialog.fileName + "-1.mp3").readBytes())
    }

    /** A media URL the server refuses: the row shows the failure, nothing opens; delete removes it. */
    @Test
    fun failedMediaEndsInErrorAndItsRowDeletes() {
        // The URL is edited after the check and before openSave, so the download that follows goes
        // to a path the server refuses.
        main.parseResult.videoUrl = main.parseResult.videoUrl.replace("/video/", "/missing/")
        openSave(R.id.tv_save_video).downloadButton.performClick()
        // singleOrNull keeps the wait going while the list is empty or holds more than one
        // download; only a single FAILED one ends it.
        val failed = waitFor("no onError reached the list") {
            main.mAdapterDownload.downloads.singleOrNull()?.takeIf { it.status == DownloadStatus.FAILED }
        }
        assertEquals("Failed", rowView().findViewById<TextView>(R.id.tv_download_progress)!!.text.toString())
        assertNull(historyStarted())
        assertFalse(File(failed.file).exists())

        // A file is planted at the failed download's path so the delete action has something to
        // remove. The row and the file are then awaited separately, since neither goes away
        // synchronously.
        val partial = File(failed.file).apply { parentFile!!.mkdirs(); writeText("partial") }
        rowView().findViewById<View>(R.id.iv_download_action)!!.performClick()
        waitFor("the deleted row stayed") { true.takeIf { main.mAdapterDownload.itemCount == 0 } }
        waitFor("the deleted download's file stayed") { true.takeIf { !partial.exists() } }
    }

    /** A download still waiting for the engine: cancel removes its row, its file and its record. */
    @Test
    fun cancelRemovesTheRowAndItsFile() {
        // The test relies on downloadHandler running one task at a time: a task that blocks on
        // busy keeps the new download QUEUED while it is inspected and cancelled. countDown in
        // finally frees the handler even when an assertion fails.
        val downloader = DownloadManager.get(main).downloader
        val busy = CountDownLatch(1)
        downloader.downloadHandler.submit { busy.await() }
        val row: Download
        try {
            openSave(R.id.tv_save_video).downloadButton.performClick()
            row = waitFor("the download was not listed") {
                main.mAdapterDownload.downloads.singleOrNull()?.takeIf { it.status == DownloadStatus.QUEUED }
            }
            assertEquals(File(row.file).name, rowView().findViewById<TextView>(R.id.tv_download_name)!!.text.toString())
            // A partial file is written at the target so that cancel's removal of the file can be
            // observed.
            File(row.file).apply { parentFile!!.mkdirs(); writeText("partial") }
            rowView().findViewById<View>(R.id.iv_download_action)!!.performClick()
            waitFor("the cancelled row stayed") { true.takeIf { main.mAdapterDownload.itemCount == 0 } }
        } finally {
            busy.countDown()
        }
        // This is checked only after the latch is released, so the wait does not depend on the
        // blocked handler.
        waitFor("the cancelled download's file stayed") { true.takeIf { !File(row.file).exists() } }
        // getDownloadsInGroup answers through a callback; group stays null until then, which is
        // what waitFor polls for. The cancelled id must be gone from the engine's records, not
        // just from the adapter.
        var group: List<Download>? = null
        downloader.getDownloadsInGroup(DownloadManager.get(main).groupId) { group = it }
        assertTrue(waitFor("no group listing") { group }.none { it.id == row.id })
        assertNull(historyStarted())
    }

    /**
     * A main screen created again while the engine still holds a download lists it; a
     * listing read before the download ended does not bring its row back.
     */
    @Test
    fun mainScreenCreatedAgainListsTheRunningDownload() {
        // Same latch as in the cancel test: the download stays unfinished while a second
        // ActivityMain is built and the first one is destroyed.
        val busy = CountDownLatch(1)
        DownloadManager.get(main).downloader.downloadHandler.submit { busy.await() }
        val row: Download
        try {
            openSave(R.id.tv_save_video).downloadButton.performClick()
            row = waitFor("the download was not listed") { main.mAdapterDownload.downloads.singleOrNull() }
            // From here on, main is the new screen, so rowView and historyStarted read it.
            main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
            // As on a rotation, the first screen goes; its listener goes with it.
            first.pause().stop().destroy()
            // The new screen's listener is registered on the task thread before the download goes on.
            val registered = CountDownLatch(1)
            // The posted countDown runs only once taskHandler reaches it in queue order, so await
            // returns after the work queued there before it.
            DownloadManager.get(main).downloader.taskHandler.post { registered.countDown() }
            registered.await()
            waitFor("the new screen lists no download") { main.mAdapterDownload.downloads.singleOrNull()?.takeIf { it.id == row.id } }
            assertEquals(File(row.file).name, rowView().findViewById<TextView>(R.id.tv_download_name)!!.text.toString())
            assertEquals(View.VISIBLE, main.mIvDownload.visibility)
        } finally {
            busy.countDown()
        }
        // waitForHistory consumes one ActivityHistory intent; the null check that follows fails if
        // a second one was started, as the destroyed screen's listener would do.
        waitForHistory()
        assertNull("the destroyed screen opened history too", historyStarted())
        // Calls a fresh listener directly with row, a snapshot taken before completion; itemCount
        // 0 shows that the finished download is not added back.
        DownloadEventListener(DownloadManager.get(main)).call(listOf(row))
        assertEquals(0, main.mAdapterDownload.itemCount)
    }

    private fun dir(relative: String) = File(Environment.getExternalStorageDirectory(), relative)

    /**
     * ShadowDialog.getLatestDialog is the most recently shown dialog; the cast fails if the click
     * opened anything other than a SaveDialog.
     */
    private fun openSave(button: Int): SaveDialog {
        main.findViewById<View>(button)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as SaveDialog
        assertTrue(dialog.isShowing)
        return dialog
    }

    /** The first row of the download list, once laid out. */
    private fun rowView(): View {
        // settle runs the looper first, because a view holder for position 0 exists only after the
        // RecyclerView has laid out.
        settle()
        val holder = main.mRvDownload.findViewHolderForAdapterPosition(0) as DownloadAdapter.DownloadViewHolder?
        assertNotNull("the download list shows no row", holder)
        return holder!!.itemView
    }

    /**
     * Drains the queue of started activities, skipping intents for other screens. It returns the
     * first ActivityHistory intent, or null once the queue is empty. Each call consumes what it
     * reads, so an intent is seen only once.
     */
    private fun historyStarted(): Intent? {
        settle()
        while (true) {
            val next = shadowOf(main).nextStartedActivity ?: return null
            if (next.component?.className == ActivityHistory::class.java.name) return next
        }
    }

    private fun waitForHistory(): Intent = waitFor("history did not open") { historyStarted() }

    /** Runs the main looper and lets background work go on until [value] gives non-null (10 s at most). */
    private fun <T> waitFor(message: String, value: () -> T?): T {
        // Each round advances the main looper by 20 ms of virtual time, then sleeps 30 ms of real
        // time so background threads progress; the 10 s limit is wall-clock time.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            value()?.let { return it }
            Thread.sleep(30)
        }
        throw AssertionError(message)
    }

    /**
     * Five rounds of 50 ms looper time and 20 ms real sleep, about 100 ms of real time. It is used
     * where there is no condition to wait on.
     */
    private fun settle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }
}
