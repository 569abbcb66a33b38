/*
 * Splash screen that shows its layout for a fixed delay, then opens ActivityMain and closes
 * itself.
 */
package briririx.toktok.tiktokdownloader.nowatermark.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.r_2
import briririx.toktok.tiktokdownloader.nowatermark.R

class ActivitySplash : AppCompatActivity() {

    /**
     * Delay in milliseconds before moving on.
     */
    private var delayMillis = 300

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Posts to the main looper so the switch happens on the UI thread after the delay.
        Handler(mainLooper).postDelayed({
            startActivity(Intent(this@ActivitySplash, ActivityMain::class.java))
            // Finishing removes the splash from the back stack, so Back from ActivityMain does not
            // return here.
            finish()
        }, delayMillis.toLong())
    }

    override fun onDestroy() {
        r_2.f(window.decorView)
        super.onDestroy()
    }

    companion object {
        private const val DEFAULT_VALUE = 0
    }
}
