/*
 * Shows a web page chosen by the int extra "tv": 1 loads the terms page and 2 loads the policy
 * page. The close button reopens ActivitySetting and finishes this screen.
 */
package briririx.toktok.tiktokdownloader.nowatermark.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import butterknife.BindView
import butterknife.ButterKnife
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.helpers.AppUtils
import briririx.toktok.tiktokdownloader.nowatermark.R

class ActivityTerms : Activity(), View.OnClickListener {
    @BindView(R.id.web_view)
    lateinit var mWebView: WebView

    @BindView(R.id.img_clear)
    lateinit var mImgClear: ImageButton

    /**
     * One client instance is reused for the web view; its onPageFinished only calls the parent
     * version.
     */
    private val webViewClient = TermsWebViewClient()
    private val extraKey = "tv"

    class TermsWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
        }
    }

    override fun onCreate(bundle: Bundle?) {

        super.onCreate(bundle)
        setContentView(R.layout.terms_view)
        ButterKnife.bind(this)
        val extras = intent.extras
        // Without any extras the whole block is skipped and setupWebView is never called.
        extras?.let {
            var toLoad = ""
            // Missing key or any value other than 1 or 2 leaves toLoad at its initial value.
            when (it.getInt(extraKey)) {
                1 -> toLoad = "https://docs.example/terms.html"
                2 -> toLoad = "https://docs.example/policy.html"
            }

            try {
                AppUtils.setupWebView(
                    mWebView, webViewClient,
                    toLoad
                )
            } catch (e: Exception) {
                // A failure in web view setup is reported to Crashlytics instead of crashing the
                // screen.
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        mImgClear.run {
            setOnClickListener(this@ActivityTerms)
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.img_clear) {
            val intent = Intent(this, ActivitySetting::class.java)
            // CLEAR_TOP brings an existing ActivitySetting to the front and clears activities
            // above it; finish then closes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }
    }
}
