/*
 * Wraps a plain Dialog, built fully in init from an inflated layout, that asks the user for a star
 * rating. The dialog cannot be cancelled by the back key or an outside touch, so only its two
 * buttons or a rating change close it. A rating above three opens the market listing for this
 * package. scheduleRating keeps a counter in shared preferences and posts a DeferredAction holding
 * this wrapper to the main looper.
 */
package dialog

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Window
import android.widget.RatingBar
import android.widget.TextView
import app.helpers.FontCache
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import tasks.DeferredAction
import briririx.toktok.tiktokdownloader.nowatermark.R

class RatingDialog(context: Context?) {
    private var dialog: Dialog? = null
    private var context: Context? = null

    fun dismiss() {
        dialog?.dismiss()
    }

    fun show() {
        dialog?.show()
    }

    /**
     * Reads count (1 if absent) and stores one more, so the first call moves it from 1 to 2 and
     * the next from 2 to 3. With an entry of 1 or higher, the DeferredAction runs after 100 ms on
     * the main looper.
     */
    fun scheduleRating() {
        val sharedPref: SharedPreferences =
            context!!.getSharedPreferences(context!!.packageName, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = sharedPref.edit()
        val entry = sharedPref.getInt("count", 1)
        editor.putInt("count", entry + 1)
        editor.apply()
        if (entry >= 1) Handler(Looper.getMainLooper()).postDelayed(DeferredAction(this), 100)
    }

    init {
        this.context = context
        val view = (context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.dialog_rating, null)
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.dialog = dialog
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        // A transparent window background means only what the inflated layout draws is visible.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
        tvCancel.setOnClickListener {
            dialog.dismiss()
        }
        val tvOk = view.findViewById<TextView>(R.id.tv_ok)
        tvOk.setOnClickListener {
            dialog.dismiss()
        }
        val ratingBar = view.findViewById<RatingBar>(R.id.rating_bar)
        // Any rating change closes the dialog first. A rating of 4.0 passes the > 3 test and opens
        // the market page, while 3.0 or less only closes the dialog.
        ratingBar.onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { _: RatingBar?, rateValue: Float, _: Boolean ->
                dialog.dismiss()
                if (rateValue > 3) {
                    val uri = Uri.parse("market://details?id=" + context.packageName)
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                    // NO_HISTORY keeps the market screen off the back stack once the user leaves
                    // it, and NEW_DOCUMENT opens it as its own document task.
                    goToMarket.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                    )
                    // If no app handles market URIs, the exception is logged and nothing opens.
                    try {
                        context.startActivity(goToMarket)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
        val titleView = view.findViewById<TextView>(R.id.tv_title)
        val messageView = view.findViewById<TextView>(R.id.tv_message)
        val versionView = view.findViewById<TextView>(R.id.tv_version)
        // If the package lookup fails, the version view keeps its layout text.
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            versionView.text = "version " + pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        FontCache.applyTypeface(titleView, "Poppins-Bold.ttf")
        FontCache.applyTypeface(messageView, "Poppins-Regular.ttf")
        FontCache.applyTypeface(versionView, "Poppins-Regular.ttf")
        FontCache.applyTypeface(tvCancel, "Poppins-Bold.ttf")
        FontCache.applyTypeface(tvOk, "Poppins-Bold.ttf")
        // A remote config value of exactly 1 replaces the layout's message with a fixed text.
        if (FirebaseRemoteConfig.getInstance().getLong("show_df_rt_msg") == 1L) {
            messageView.text = "Please rate this app, let us do better!\nThank you very much!"
        }
    }
}
