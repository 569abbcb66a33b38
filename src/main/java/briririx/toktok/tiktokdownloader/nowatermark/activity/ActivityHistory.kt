/*
 * Lists the media the app has saved, in a RecyclerView that switches between a two-column grid and
 * a one-column list, with the chosen mode kept in shared preferences. onCreate reads the remote
 * "ad_sdk" value and the remove-ads flag, and when started with SUCCESS set to 1 it shows a toast
 * and then either the rating dialog or an interstitial. The file list is read on an IO coroutine
 * and handed on the main thread to whichever adapter is attached. onResume fills the ad container
 * through one of two shared native ad singletons chosen by "ad_sdk", and onDestroy detaches this
 * screen's container from them.
 */
package briririx.toktok.tiktokdownloader.nowatermark.activity

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.helpers.AppUtils
import app.helpers.FontCache
import app.recent.RecentAdapter
import app.recent.RecentAudioAdapter
import app.recent.StringCodec
import app.ads.MediaMigrationCoroutine
import ads.AdContainer
import ads.NativeAdHelper
import ads.NativeAdManager
import butterknife.BindView
import butterknife.ButterKnife
import com.bumptech.glide.Glide
import com.bumptech.glide.util.ViewPreloadSizeProvider
import dialog.RatingDialog
import download.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import briririx.toktok.tiktokdownloader.nowatermark.R
import briririx.toktok.tiktokdownloader.nowatermark.app.ads.InterstitialLoader
import toast.SafeToast

@SuppressLint("NonConstantResourceId")
class ActivityHistory : AppCompatActivity(), StringCodec {
    @BindView(R.id.iv_switch)
    lateinit var mIvSwitch: ImageView

    @BindView(R.id.tv_title)
    lateinit var mTvTitle: TextView

    @BindView(R.id.rv_gallery)
    lateinit var mRvGallery: RecyclerView
    /**
     * Both adapters show the same file list, as grid cells or list rows; only the one matching
     * gridMode is attached and refreshed.
     */
    private lateinit var galleryGridAdapter: RecentAdapter
    private lateinit var galleryListAdapter: RecentAudioAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * A one-span grid acts as the list layout, so switching modes only swaps the manager and
     * adapter objects.
     */
    private lateinit var listLayoutManager: GridLayoutManager
    private var gridMode = true
    /**
     * Cleared once the rating dialog is scheduled, so shouldShowRating returns false for the rest
     * of this instance's life.
     */
    private var ratingEnabled = true
    private var removeAdsEnabled = false
    /**
     * Holds "ad_sdk": 2 selects NativeAdHelper in onResume and any other value selects
     * NativeAdManager; the initial 2 is overwritten in onCreate.
     */
    private var adSdkState = 2L

    private val recyclerView: RecyclerView
        get() = mRvGallery

    /**
     * Result launchers are created as fields because registerForActivityResult must be called
     * before the activity reaches STARTED; a RESULT_OK result reloads the list, and any other
     * result leaves it unchanged.
     */
    val intentSenderLauncher : ActivityResultLauncher<IntentSenderRequest> = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            updateDataChanged()
        }
    }

    private val secondaryIntentSenderLauncher : ActivityResultLauncher<IntentSenderRequest> = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            updateDataChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        ButterKnife.bind(this)

        FontCache.applyTypeface(mTvTitle, "Poppins-SemiBold.ttf")

        // One size provider and one Drawable request builder are shared by both adapters.
        val items = ViewPreloadSizeProvider<MediaItem>()
        val glideRequestManager = Glide.with(this)
        val glideRequestBuilder = glideRequestManager.`as`(Drawable::class.java)
        val sizes = resources.getDimensionPixelSize(R.dimen.item_img_size)

        // Remote Config returns 0 for a key with no value, and 0 takes the NativeAdManager branch
        // in onResume.
        adSdkState = FirebaseRemoteConfig.getInstance().getLong("ad_sdk")
        removeAdsEnabled = applicationContext.getSharedPreferences(
            applicationContext.packageName,
            MODE_PRIVATE
        )
            .getBoolean("tikdown_remove_ads", false)

        // A missing intent or missing extra gives 0, so only an explicit SUCCESS of 1 triggers the
        // after-download handling.
        var successCode = intent?.getIntExtra("SUCCESS", DEFAULT_INDEX)
            ?: DEFAULT_INDEX

        if (!removeAdsEnabled) {
            if (successCode == 1) {
                // When a rating is due, the rating dialog is shown instead of the ad toast and
                // interstitial; posting it delays the dialog until after onCreate returns.
                if (shouldShowRating(applicationContext)) {
                    ratingEnabled = false
                    Handler(Looper.getMainLooper()).post { showRatingDialog() }
                } else {
                    val appContext = applicationContext
                    val message = getString(R.string.on_downloading_ad_appear)
                    if (appContext != null) {
                        val sdkInt = Build.VERSION.SDK_INT
                        // API 25 uses SafeToast; on API 30 and above the gravity call is skipped,
                        // since plain text toasts ignore gravity there.
                        if (sdkInt == 25) {
                            val safeToast = SafeToast.make(appContext, message)
                            safeToast.setGravity(Gravity.CENTER, 0, 0)
                            safeToast.show()
                        } else {
                            val toast = Toast.makeText(appContext, message, Toast.LENGTH_SHORT)
                            if (sdkInt < 30) {
                                toast.setGravity(Gravity.CENTER, 0, 0)
                            }
                            toast.show()
                        }
                    }
                    // Posted so the interstitial is requested after onCreate has finished.
                    Handler(Looper.getMainLooper()).post { loadInterAds() }
                }
            }
        } else {
            if (successCode == 1) {
                val appContext = applicationContext
                val message = getString(R.string.success_download)
                if (appContext != null) {
                    val sdkInt = Build.VERSION.SDK_INT
                    if (sdkInt == 25) {
                        val safeToast = SafeToast.make(appContext, message)
                        safeToast.setGravity(Gravity.CENTER, 0, 0)
                        safeToast.show()
                    } else {
                        val toast = Toast.makeText(appContext, message, Toast.LENGTH_SHORT)
                        if (sdkInt < 30) {
                            toast.setGravity(Gravity.CENTER, 0, 0)
                        }
                        toast.show()
                    }
                }
            }
            // This check sits outside the success check, so with ads removed the rating dialog can
            // appear on any visit, and here it is shown at once rather than posted.
            if (shouldShowRating(applicationContext)) {
                ratingEnabled = false
                showRatingDialog()
            }
        }

        recyclerView.setHasFixedSize(true)

        galleryGridAdapter = RecentAdapter(
            this,
            glideRequestBuilder,
            items,
            (resources.displayMetrics.widthPixels - 30) / 2
        )
        gridLayoutManager = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)
        galleryListAdapter = RecentAudioAdapter(this, glideRequestBuilder, items, sizes)
        listLayoutManager = GridLayoutManager(this, 1, RecyclerView.VERTICAL, false)

        gridMode = getSharedPreferences(
            packageName,
            MODE_PRIVATE
        ).getBoolean("gallery_grid_pref", true)
        // applyLayoutMode already calls updateDataChanged, so the next line starts a second load
        // during startup.
        applyLayoutMode()
        updateDataChanged()
        // Media left in the app's former folders is moved once; "k_c_mg1" is set when it has run.
        if (!getSharedPreferences(packageName, MODE_PRIVATE).getBoolean("k_c_mg1", false)) {
            CoroutineScope(Dispatchers.IO).launch { MediaMigrationCoroutine(this@ActivityHistory).run() }
        }
    }

    /**
     * Required by StringCodec; this screen has no selection behaviour.
     */
    override fun onSelectionChanged() {
    }

    /**
     * Reads the saved files off the main thread, then switches to Main and updates the adapter
     * that matches gridMode at that moment. The cast assumes listSavedFiles returns an ArrayList
     * and fails at runtime otherwise.
     */
    override fun updateDataChanged() {
        CoroutineScope(Dispatchers.IO).launch {
            val fileList = AppUtils.listSavedFiles()
            scanFiles(fileList as ArrayList<MediaItem>)
            CoroutineScope(Dispatchers.Main).launch {
                if (gridMode) {
                    galleryGridAdapter.updateList(fileList)
                } else {
                    galleryListAdapter.updateList(fileList)
                }
            }
        }
    }

    /**
     * Asks the media scanner to index every listed path only until "Image_Rescan" is set, after
     * which later calls do nothing. A failed flag read counts as not scanned. Scan errors are
     * swallowed, and the flag is stored even when the scan throws.
     */
    private fun scanFiles(imageItems: ArrayList<MediaItem>) {
        var alreadyScanned = false
        try {
            alreadyScanned = getSharedPreferences(packageName, MODE_PRIVATE)
                .getBoolean("Image_Rescan", false)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        if (!alreadyScanned) {
            val paths = arrayOfNulls<String>(imageItems.size)
            for (i in imageItems.indices) paths[i] = imageItems[i].path
            try {
                MediaScannerConnection.scanFile(this, paths, null, null)
            } catch (e: Exception) {
            }

            getSharedPreferences(
                packageName, MODE_PRIVATE
            ).edit()
                .putBoolean("Image_Rescan", true)
                .apply()
        }
    }

    /**
     * Allows a rating only while this instance has not shown one and the stored "rating_pref" is 0
     * or 2; for example, a stored 1 returns false. Any exception while reading preferences also
     * yields false.
     */
    private fun shouldShowRating(applicationContext: Context): Boolean {
        try {
            val ratingState = applicationContext.getSharedPreferences(
                this@ActivityHistory.applicationContext.packageName,
                MODE_PRIVATE
            )
                .getInt(
                    "rating_pref",
                    0
                )
            return ratingEnabled && (ratingState == 0 || ratingState == 2)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private fun showRatingDialog() {
        // The dialog may be requested through a posted callback that runs after the user has left,
        // so a finishing or destroyed activity shows nothing.
        if (!isFinishing && !isDestroyed)
            RatingDialog(this).scheduleRating()
    }

    fun onUIAction(view: View) {
        when (view.id) {
            R.id.iv_switch -> {
                // Flipping the flag alone does nothing visible; applyLayoutMode swaps the views,
                // reloads the data and saves the mode.
                gridMode = !gridMode
                applyLayoutMode()
            }

            R.id.iv_back -> finish()
        }
    }

    /**
     * Swaps the layout manager, adapter and toggle icon together. The icon shows the mode a tap
     * would switch to, so a list icon appears while in grid mode. The data is reloaded because the
     * newly attached adapter may hold an old list or none, and the mode is then saved.
     */
    private fun applyLayoutMode() {
        if (gridMode) {
            recyclerView.layoutManager = gridLayoutManager
            recyclerView.adapter = galleryGridAdapter
            mIvSwitch.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_list))
        } else {
            recyclerView.layoutManager = listLayoutManager
            recyclerView.adapter = galleryListAdapter
            mIvSwitch.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_grid))
        }
        updateDataChanged()
        getSharedPreferences(
            packageName,
            MODE_PRIVATE
        ).edit()
            .putBoolean("gallery_grid_pref", gridMode)
            .apply()
    }

    override fun onResume() {
        super.onResume()
        val adContainer = findViewById<FrameLayout>(R.id.fl_custom_ads)

        if (!removeAdsEnabled) {
            if (adSdkState == 2L) {
                val context = applicationContext
                try {
                    // Renders once, then registers a refresh listener tied to this container and
                    // renders again; any exception is swallowed so an ad failure leaves the screen
                    // usable.
                    NativeAdHelper.getInstance().renderAd(context, adContainer)
                    val manager = NativeAdHelper.getInstance()
                    manager.refreshListener = AppUtils.NativeAdHelperListener(manager, context, adContainer)
                    manager.renderAd(context, adContainer)
                } catch (e: Exception) {
                    // fail silently
                }
            } else {
                val appContext = applicationContext
                try {
                    val nativeManager = NativeAdManager.instance
                    val containerWrapper = AdContainer(adContainer)
                    nativeManager.container = containerWrapper
                    nativeManager.readyListener = AppUtils.NativeAdManagerListener(nativeManager, appContext, adContainer)
                    adContainer.visibility = View.VISIBLE
                    // With a valid ad already cached, binding happens now; otherwise it is posted
                    // to the container's message queue.
                    if (nativeManager.getValidNativeAd() != null) {
                        nativeManager.bindContainer(appContext, containerWrapper)
                    } else {
                        adContainer.post {
                            nativeManager.bindContainer(appContext, containerWrapper)
                        }
                    }
                } catch (e: Exception) {
                    // fail silently
                }
            }
        } else {
            // With ads removed, the container is emptied on every resume.
            adContainer.removeAllViews()
        }
    }

    /**
     * The shared native ad holders drop this screen's container and listener, unless a screen
     * resumed since has put its own there.
     */
    override fun onDestroy() {
        val adContainer = findViewById<FrameLayout>(R.id.fl_custom_ads)
        val helper = NativeAdHelper.getInstance()
        if (helper.adContainer === adContainer) helper.adContainer = null
        // The safe casts leave listeners of other types in place; only a listener built for this
        // exact container is cleared.
        if ((helper.refreshListener as? AppUtils.NativeAdHelperListener)?.adContainer === adContainer) helper.refreshListener = null
        val nativeManager = NativeAdManager.instance
        if (nativeManager.container?.container === adContainer) nativeManager.container = null
        if ((nativeManager.readyListener as? AppUtils.NativeAdManagerListener)?.adContainer === adContainer) nativeManager.readyListener = null
        super.onDestroy()
    }

    /**
     * Any exception raised while showing the interstitial is ignored.
     */
    private fun loadInterAds() {
        try {
            InterstitialLoader.showAd(this)
        } catch (ignored: Exception) {
        }
    }

    companion object {
        /**
         * Fallback value for the SUCCESS extra; any value other than 1 skips the after-download
         * handling.
         */
        const val DEFAULT_INDEX = 0
    }
}
