/*
 * Runs ActivityPlay under Robolectric on files the test writes into external Download. Each test
 * builds an intent carrying filePath, lets the screen set up and settle, then checks which view
 * shows the file, the player's lifecycle, the share and repost intents, and which ad fills the ad
 * container for a given free height. ad_sdk and ads_after_check in FirebaseRemoteConfig choose the
 * ad path, and setUp resets them before each test. The two ad-edge tests feed the same six
 * heights, 49, 201, 50, 200, 105 and 106, and adAt names what the container then holds.
 */
package briririx.toktok.tiktokdownloader.nowatermark

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityMain
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityPlay
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import java.io.File
import java.io.FileOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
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
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.android.exoplayer2.video.VideoSize

/** ActivityPlay shows a saved video or image, shares and reposts it, and sizes the ad area. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class PlayTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Created when the test class is built, so video() and image() can write into it.
     */
    private val dir = File(Environment.getExternalStorageDirectory(), "Download").apply { mkdirs() }

    @Before
    fun setUp() {
        StandIn.install()
        // 0 here. Single tests switch to 1, for which the AdMob test expects AdView and
        // NativeAdView, or to 2 for AppLovin MAX views.
        FirebaseRemoteConfig.getInstance().setValue("ad_sdk", 0)
        FirebaseRemoteConfig.getInstance().setValue("ads_after_check", 0)
    }

    @After
    fun tearDown() {
        FirebaseRemoteConfig.getInstance().setValue("ad_sdk", 0)
    }

    @Test
    fun videoPlaysFileAndResumesAfterStop() {
        val file = video("clip.mp4")
        val controller = launch(file)
        val activity = controller.get()
        val first = activity.player!!
        // The screen's player is the one attached to its player view.
        assertSame(first, activity.playerView.player)
        assertEquals(Uri.fromFile(file), first.currentMediaItem!!.playbackProperties!!.uri)
        assertEquals(2, first.player.playbackInfo.playbackState)
        assertEquals(View.VISIBLE, activity.playerView.visibility)
        // A .mp4 file shows the player and hides the image view.
        assertEquals(View.GONE, activity.imageView.visibility)

        // as if playback had reached 4.2 s and the user paused
        first.seekTo(4200)
        first.setPlayWhenReady(false)
        // Stop releases the player and clears the field, so nothing holds the old instance.
        controller.stop()
        assertNull(activity.player)
        assertTrue(first.player.internalPlayer.released)

        // Start builds a new player. It must come back at 4200 ms, still paused, on the same file.
        controller.start()
        val second = activity.player!!
        assertNotSame(first, second)
        assertEquals(4200, second.currentPosition)
        assertEquals(false, second.playWhenReady)
        assertEquals(Uri.fromFile(file), second.currentMediaItem!!.playbackProperties!!.uri)
    }

    /** Turning the phone recreates the screen from its saved state, at the saved position. */
    @Test
    fun recreatedVideoScreenStandsAtTheSavedPosition() {
        val controller = launch(video("clip.mp4"))
        controller.get().player!!.seekTo(9100)
        controller.recreate()
        // A new activity instance, but the player resumes at 9100 ms.
        assertEquals(9100, controller.get().player!!.currentPosition)
    }

    @Test
    fun jpgShowsBitmapAndHidesPlayer() {
        // Sets ad_sdk to 2 and starts the main screen first, so this screen has a MAX native ad to
        // show.
        fromMainScreenWithMaxAds()
        val controller = launch(image("photo.jpg", 360, 90))
        val activity = controller.get()
        // The bitmap is decoded off the main thread, so the test polls until the image view has a
        // drawable.
        waitFor { activity.imageView.drawable != null }
        val bitmap = (activity.imageView.drawable as BitmapDrawable).bitmap
        assertEquals(360, bitmap.width)
        assertEquals(90, bitmap.height)
        assertEquals(View.VISIBLE, activity.imageView.visibility)
        assertEquals(View.GONE, activity.playerView.visibility)
        assertNull(activity.player)
        // 640 dp less the 90 dp image less the 110 reserve leaves 440: the large native ad
        waitFor { activity.adContainer.getChildAt(0) is MaxNativeAdView }
        assertEquals(View.VISIBLE, activity.adContainer.visibility)
    }

    @Test
    fun upperCaseJpgPlaysAsVideo() {
        // Only the lower-case .jpg name is expected to open as an image. This file holds JPEG data
        // but goes to the player.
        val file = image("photo.JPG", 36, 9)
        val activity = launch(file).get()
        assertEquals(Uri.fromFile(file), activity.player!!.currentMediaItem!!.playbackProperties!!.uri)
        assertEquals(View.VISIBLE, activity.playerView.visibility)
        assertEquals(View.GONE, activity.imageView.visibility)
    }

    @Test
    fun shareOffersVideoAndImageWithUri() {
        val clip = video("clip.mp4")
        val videoController = launch(clip)
        val videoActivity = videoController.get()
        videoActivity.mIvShare.performClick()
        // Opening the share chooser releases the player, as stop does.
        assertNull(videoActivity.player)
        assertShared(videoActivity, clip, "video/*")
        // The chooser only paused the screen; back from it, the video plays again.
        videoController.pause().resume()
        assertEquals(Uri.fromFile(clip), videoActivity.player!!.currentMediaItem!!.playbackProperties!!.uri)

        val photo = image("photo.jpg", 36, 9)
        val imageActivity = launch(photo).get()
        imageActivity.mIvShare.performClick()
        assertShared(imageActivity, photo, "image/*")
    }

    @Test
    fun repostOpensStoreThenSendsToInstalledApp() {
        val file = video("clip.mp4")
        val activity = launch(file).get()
        // With no store app to open the link either, the screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.mIvRepost.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        // Starts are recorded again whether or not they resolve, so the store link shows up.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        activity.mIvRepost.performClick()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://details?id=com.instagram.android"), store.data)

        // Once the app is installed with a launcher activity, repost sends the file straight to
        // that package instead of the store.
        installApp("com.instagram.android")
        activity.mIvRepost.performClick()
        val send = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.instagram.android", send.`package`)
        assertEquals("video/*", send.type)
        assertEquals(providerUri(file), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // The read grant lets the receiving app open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun adAreaEdgesWithAdMob() {
        FirebaseRemoteConfig.getInstance().setValue("ad_sdk", 1)
        val activity = launch(video("clip.mp4")).get()
        // The player's size event: a 4:1 video is 90 dp tall on the 360x640 dp screen, leaving 440.
        activity.player!!.listeners.single().onVideoSizeChanged(VideoSize(1280, 320))
        // null leaves the container as the size event set it.
        assertEquals("native-large", adAt(activity, null))
        // Each native call follows one that emptied the container, so its layout is inflated anew.
        assertEquals(
            listOf(null, "native-large", "banner", "native-small", "banner", "native-small"),
            listOf(49, 201, 50, 200, 105, 106).map { adAt(activity, it) }
        )
    }

    @Test
    fun adAreaEdgesWithAppLovin() {
        fromMainScreenWithMaxAds()
        val activity = launch(video("clip.mp4")).get()
        // The MAX banner height in dp: 50 for heights from 50 to 105, and the height itself for
        // 106 to 200. From 201 up, the native view is expected.
        assertEquals(
            listOf(null, "max-native", "max-50", "max-200", "max-50", "max-106"),
            listOf(49, 201, 50, 200, 105, 106).map { adAt(activity, it) }
        )
    }

    @Test
    fun noAdAreaWhenAdsRemoved() {
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit()
            .putBoolean("tikdown_remove_ads", true).commit()
        val videoActivity = launch(video("clip.mp4")).get()
        assertEquals(View.GONE, videoActivity.adContainer.visibility)
        // No listeners means the video size event is never watched, so it cannot show an ad later.
        assertTrue(videoActivity.player!!.listeners.isEmpty())

        // this image would leave about 100 dp: a banner, which itself never looks at the flag
        val imageActivity = launch(image("photo.jpg", 360, 430)).get()
        waitFor { imageActivity.imageView.drawable != null }
        settle()
        assertEquals(View.GONE, imageActivity.adContainer.visibility)
        // The container is hidden and also empty.
        assertEquals(0, imageActivity.adContainer.childCount)
    }

    /** The app reaches this screen through the main screen, which with ad_sdk 2 starts the MAX native load. */
    private fun fromMainScreenWithMaxAds() {
        FirebaseRemoteConfig.getInstance().setValue("ad_sdk", 2)
        // The main screen is only set up, and nothing here takes it down.
        Robolectric.buildActivity(ActivityMain::class.java).setup()
    }

    private fun launch(file: File): ActivityController<ActivityPlay> {
        val intent = Intent(app, ActivityPlay::class.java).putExtra("filePath", file.path)
        // Each screen gets time for posted callbacks before the test reads it.
        return Robolectric.buildActivity(ActivityPlay::class.java, intent).setup().also { settle() }
    }

    /**
     * 1024 bytes that only need to exist. The tests look at the player's URI and state, never at
     * decoded frames.
     */
    private fun video(name: String) = File(dir, name).apply { writeBytes(ByteArray(1024)) }

    private fun image(name: String, width: Int, height: Int): File {
        val file = File(dir, name)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The image is encoded at JPEG quality 90, so the screen decodes a real picture of the
        // given size.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /**
     * Built with the same authority the screen is expected to use, so the URIs compare exactly.
     */
    private fun providerUri(file: File): Uri = FileProvider.getUriForFile(app, app.packageName + ".provider", file)

    private fun assertShared(activity: ActivityPlay, file: File, type: String) {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT. The type, stream and grant are
        // checked on that inner intent.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(type, share.type)
        assertEquals(providerUri(file), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    private fun installApp(packageName: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { this.packageName = packageName })
        val main = android.content.ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(main)
        // Without a launcher filter, a launch intent for the package would not resolve, and repost
        // would still fall back to the store.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Shows the ad for the height (null: leave as is) and names what the ad area then holds. */
    private fun adAt(activity: ActivityPlay, height: Int?): String? {
        // Calls the screen's sizing entry point directly, skipping the player's size event.
        if (height != null) activity.showAdForHeight(height)
        settle()
        val area = activity.adContainer
        // A hidden container counts as no ad, whatever children it keeps.
        if (area.visibility != View.VISIBLE) return null
        val density = activity.resources.displayMetrics.density
        return when (val ad = area.getChildAt(0)) {
            is AdView -> "banner"
            is MaxNativeAdView -> "max-native"
            is MaxAdView -> "max-" + (ad.layoutParams.height / density).toInt()
            is NativeAdView -> when (shape(ad)) {
                // Native ads are told apart by view structure, compared against the two layouts
                // inflated fresh.
                shape(inflate(activity, R.layout.ads_unified)) -> "native-large"
                shape(inflate(activity, R.layout.ads_unified_small)) -> "native-small"
                else -> "native-?"
            }
            else -> ad?.javaClass?.simpleName
        }
    }

    private fun inflate(context: Context, layout: Int): View =
        LayoutInflater.from(context).inflate(layout, FrameLayout(context), false)

    private fun shape(view: View): String = view.javaClass.simpleName +
        if (view is ViewGroup) (0 until view.childCount).joinToString(",", "(", ")") { shape(view.getChildAt(it)) } else ""

    /** Runs the main looper a while so the stand-ins' later callbacks land. */
    private fun settle() {
        // Five idle passes with 20 ms of real sleep between them let background threads post their
        // results. A final idle runs what the last sleep let in.
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Stops at the first true or after 10 s of wall time, and runs the looper between checks
        // so main-thread work can finish.
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // The condition is checked once more, so a pass right at the deadline still counts.
        assertTrue("timed out", condition())
    }
}
