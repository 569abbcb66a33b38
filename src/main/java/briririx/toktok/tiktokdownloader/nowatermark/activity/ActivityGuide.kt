/*
 * Shows a static two-step guide: once the layout is inflated and bound, each of the seven text
 * views gets a Poppins typeface from FontCache, and the back control closes the screen.
 */
package briririx.toktok.tiktokdownloader.nowatermark.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.helpers.FontCache
import butterknife.BindView
import butterknife.ButterKnife
import briririx.toktok.tiktokdownloader.nowatermark.R

@SuppressLint("NonConstantResourceId")
class ActivityGuide : AppCompatActivity() {
    @BindView(R.id.tv_title)
    lateinit var mTvTitle: TextView

    @BindView(R.id.tv_guide_1)
    lateinit var mTvGuide1: TextView

    @BindView(R.id.tv_guide_2)
    lateinit var mTvGuide2: TextView

    @BindView(R.id.tv_guide_sub_1)
    lateinit var mTvGuideSub1: TextView

    @BindView(R.id.tv_guide_sub_2)
    lateinit var mTvGuideSub2: TextView

    @BindView(R.id.tv_number1)
    lateinit var mTvNumber1: TextView

    @BindView(R.id.tv_number2)
    lateinit var mTvNumber2: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        // Binding has to come after setContentView, because the annotated views are looked up in
        // the inflated layout; reading any lateinit view field before this line throws.
        ButterKnife.bind(this)

        // Title and step numbers use the bold face, step headings semi-bold and step details
        // light.
        FontCache.applyTypeface(mTvTitle, "Poppins-Bold.ttf");
        FontCache.applyTypeface(mTvNumber1, "Poppins-Bold.ttf");
        FontCache.applyTypeface(mTvGuide1, "Poppins-SemiBold.ttf");
        FontCache.applyTypeface(mTvGuideSub1, "Poppins-Light.ttf");
        FontCache.applyTypeface(mTvNumber2, "Poppins-Bold.ttf");
        FontCache.applyTypeface(mTvGuide2, "Poppins-SemiBold.ttf");
        FontCache.applyTypeface(mTvGuideSub2, "Poppins-Light.ttf");
    }

    /**
     * Receives clicks that the layout routes here; only the back arrow is handled, and any other
     * id does nothing.
     */
    fun onUIAction(view: View) {
        when (view.id) {
            R.id.iv_back -> finish()
        }
    }
}
