package briririx.toktok.tiktokdownloader.nowatermark

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivityMain
import briririx.toktok.tiktokdownloader.nowatermark.activity.ActivitySplash
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, as a user opens it: the launcher activity (the splash) hands over to
 * ActivityMain after 300 ms. Also the README's start command: it prints the visible text of the
 * screen it reached and writes a PNG of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class StartTest {

    @Before
    fun setUp() {
        StandIn.install()
    }

    @Test
    fun launcherOpensMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        assertNotNull("the manifest names no launcher activity", launch)
        assertEquals(ActivitySplash::class.java.name, launch!!.component!!.className)

        @Suppress("UNCHECKED_CAST")
        val splashClass = Class.forName(launch.component!!.className) as Class<Activity>
        val splashController = Robolectric.buildActivity(splashClass, launch).setup()
        val splash = splashController.get()

        // The splash's handover is due after 300 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

        assertTrue("the splash did not finish", splash.isFinishing)
        val next = shadowOf(splash).nextStartedActivity
        assertNotNull("the splash opened nothing", next)
        assertEquals(ActivityMain::class.java.name, next.component!!.className)

        // This follows the platform's order: the old activity pauses, the new one is created and
        // resumed, then the old one stops and is destroyed.
        splashController.pause()
        val main = Robolectric.buildActivity(ActivityMain::class.java, next).setup().get()
        splashController.stop().destroy()
        settle()

        assertTrue(main.window.decorView.isShown)
        assertSame(main.findViewById<View>(R.id.et_input_url), main.mEtInputUrl)
        assertSame(main.findViewById<View>(R.id.tv_check_url), main.mTvCheckUrl)
        assertSame(main.findViewById<View>(R.id.tv_paste_url), main.mTvPasteUrl)
        assertSame(main.findViewById<View>(R.id.iv_thumbnail), main.mIvThumbnail)
        assertSame(main.findViewById<View>(R.id.rv_download), main.mRvDownload)
        assertNotNull(main.mRvDownload.adapter)

        println("Screen reached: ${main.javaClass.simpleName}")
        visibleText(main.window.decorView).forEach { println("  $it") }
        val png = screenshot(main, File("target/start-screen.png"))
        println("Picture: ${png.absolutePath}")
        assertTrue(png.length() > 0)
    }

    /** Lets the work started on create and resume (the stand-in's answers, ad callbacks) land. */
    private fun settle() {
        // 10 rounds of 100 ms looper time plus 50 ms real time; the final idle() runs whatever is
        // due at the clock's current time.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun visibleText(view: View): List<String> {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown) return emptyList()
        val lines = ArrayList<String>()
        // EditText extends TextView, so it must be tested first; an empty field shows its hint in
        // brackets, "[]" when it has none.
        if (view is EditText) {
            lines.add(if (view.text.isNullOrBlank()) "[${view.hint ?: ""}]" else "[${view.text}]")
        } else if (view is TextView && !view.text.isNullOrBlank()) {
            lines.add(view.text.toString())
        }
        if (view is ViewGroup) {
            // Depth-first in child order, so lines follow the view tree.
            for (i in 0 until view.childCount) lines.addAll(visibleText(view.getChildAt(i)))
        }
        return lines
    }

    private fun screenshot(activity: Activity, file: File): File {
        val decor = activity.window.decorView
        // The decor's laid-out size comes from w360dp-h640dp; createBitmap throws if either size
        // is 0.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // absoluteFile gives the relative path a parent, so "target" can be created.
        file.absoluteFile.parentFile!!.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
