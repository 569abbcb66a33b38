/*
 * Takes a video link typed, pasted or read from the clipboard, checks it, and lets the user save
 * its video, image or music. checkUrl checks the link's form and host and hands a matching link to
 * UrlCheckCoroutine on the IO dispatcher; results reach the screen through showParseResult, and
 * the save buttons lead through showSaveDialog to downloadMedia. parseResult is the shared state:
 * checkUrl, showParseResult and showConnectionError write it, and checkUrlInput and
 * onWindowFocusChanged read its link and errorCode to skip repeat checks. Downloads run on the
 * shared fetch held by DownloadManager; downloadListener, registered in onCreate and removed in
 * onDestroy, passes each download event to the DownloadAdapter behind the list. Billing callbacks
 * turn ads on or off through updateAdsVisibility, which saves the choice in the package's shared
 * preferences for onCreate to read back.
 */
package briririx.toktok.tiktokdownloader.nowatermark.activity

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.ButterKnife

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.makeramen.roundedimageview.RoundedImageView
import com.safedk.android.utils.Logger
import com.tonyodev.fetch2.Download

import toast.SafeToast
import ads.ViewPostAction
import app.ads.AdsTypeFetcher
import app.ads.AppsListFetcher
import app.ads.ImageSaveListener
import app.ads.PermissionDialogListener
import app.ads.PurchaseValidator
import app.ads.SnapPreferenceScroller
import app.ads.UrlCheckCoroutine
import app.recent.BillingCallback
import app.recent.DownloadAdapter
import ads.AdContainer
import ads.AdMobInterstitialManager
import ads.AppLovinInterstitialManager
import ads.NativeAdHelper
import ads.NativeAdManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.billing.BillingManager
import app.billing.BillingResultHandler
import app.download.DownloadPaths
import dialog.ChoiceDialog
import dialog.ConfirmDialog
import dialog.SaveDialog
import download.DownloadEventListener
import download.DownloadManager
import download.DownloadSettings
import download.MediaItem
import app.helpers.AppUtils
import app.helpers.FontCache
import com.bumptech.glide.Glide
import app.helpers.VideoApi
import com.tonyodev.fetch2.FetchError
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.DownloadStatus
import kotlin.jvm.internal.Ref
import com.tonyodev.fetch2.fetch.FetchRegisterTask
import com.tonyodev.fetch2.fetch.ReloadTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import briririx.toktok.tiktokdownloader.nowatermark.App
import briririx.toktok.tiktokdownloader.nowatermark.R
import briririx.toktok.tiktokdownloader.nowatermark.util.CustomLinearLayoutManager

/**
 * Implements TextWatcher so typing in the link field updates the clear and paste controls, and the
 * two billing interfaces so purchase events reach updateAdsVisibility and the premium button.
 */
class ActivityMain : AppCompatActivity(), BillingCallback, TextWatcher,
    BillingManager.BillingListener {
    /**
     * Last check result. link is the checked link, and enabled says whether the result can be
     * used. When enabled is false, errorCode holds the error shown: 1 connection failed, 0 invalid
     * link, 4 not supported, 3 not found. thumbnailUrl is the thumbnail and image source,
     * videoUrl the video source, and musicUrl the music source.
     */
    var parseResult: DownloadSettings = DownloadSettings()
    /**
     * Set in onCreate. onResume, updateDownloadList and downloadListener all read it, so none of
     * them may run before onCreate.
     */
    lateinit var mAdapterDownload: DownloadAdapter
    /**
     * In the code here it is set only to true, in onDisconnected. The premium button starts a
     * purchase only while it is true.
     */
    var isPremium = false
    /**
     * Mirrors the "tikdown_remove_ads" preference, which onCreate loads. updateAdsVisibility
     * rebuilds the ads only when this changes from true to false.
     */
    var adsRemoved = false
    /**
     * onWindowFocusChanged checks clipboard links on its own only while this is true.
     */
    var clipboardCheckEnabled = false

    /**
     * ButterKnife.bind in onCreate fills all the bound views below, so reading any of them before
     * that call throws UninitializedPropertyAccessException.
     */
    @BindView(R.id.cl_result)
    lateinit var mClResult: ConstraintLayout

    @BindView(R.id.et_input_url)
    lateinit var mEtInputUrl: EditText

    @BindView(R.id.img_clear)
    lateinit var mImgClear: ImageView

    @BindView(R.id.iv_download)
    lateinit var mIvDownload: ImageView

    @BindView(R.id.iv_kind)
    lateinit var mIvKind: ImageView

    @BindView(R.id.rv_download)
    lateinit var mRvDownload: RecyclerView

    @BindView(R.id.iv_premium)
    lateinit var mIvPremium: ImageView

    @BindView(R.id.iv_thumbnail)
    lateinit var mIvThumbnail: RoundedImageView

    @BindView(R.id.pgr_loading)
    lateinit var mPgrLoading: ProgressBar

    /**
     * Loading overlay that checkUrl shows. showParseResult and showConnectionError hide it again.
     */
    @BindView(R.id.rl_donwload_progress)
    lateinit var mRlDonwloadProgress: RelativeLayout

    /**
     * Download list panel. It is opened by the download icon and by video or music saves, and
     * closed by its close icon or by onCompleted when the list empties.
     */
    @BindView(R.id.rl_download_list)
    lateinit var mRlDownloadList: RelativeLayout

    @BindView(R.id.tv_check_url)
    lateinit var mTvCheckUrl: TextView

    @BindView(R.id.tv_guide_1)
    lateinit var mTvGuide1: TextView

    @BindView(R.id.tv_guide_2)
    lateinit var mTvGuide2: TextView

    @BindView(R.id.tv_guide_sub_1)
    lateinit var mTvGuideSub1: TextView

    @BindView(R.id.tv_guide_sub_2)
    lateinit var mTvGuideSub2: TextView

    @BindView(R.id.tv_guide_title)
    lateinit var mTvGuideTitle: TextView

    @BindView(R.id.tv_loading)
    lateinit var mTvLoading: TextView

    @BindView(R.id.tv_number1)
    lateinit var mTvNumber1: TextView

    @BindView(R.id.tv_number2)
    lateinit var mTvNumber2: TextView

    @BindView(R.id.tv_paste_url)
    lateinit var mTvPasteUrl: TextView

    @BindView(R.id.tv_result_error)
    lateinit var mTvResultError: TextView

    @BindView(R.id.tv_repost)
    lateinit var mTvRepost: TextView

    @BindView(R.id.tv_save_photo)
    lateinit var mTvSavePhoto: TextView

    @BindView(R.id.tv_save_video)
    lateinit var mTvSaveVideo: TextView

    @BindView(R.id.tv_title)
    lateinit var mTvTitle: TextView

    /**
     * Created in onCreate, and again in onResume if it is null. The billing callbacks dereference
     * it with !!.
     */
    var billingManager: BillingManager? = null
    /**
     * Filled in onResume from a Base64 constant through AppUtils.decodeBase64. Every link match
     * uses it as a case-sensitive substring test.
     */
    var targetHost = ""
    /**
     * The value 2 selects the AppLovin / NativeAdHelper ad path, and any other value selects the
     * AdMob / NativeAdManager path. onCreate replaces the default with the remote config value
     * "ad_sdk".
     */
    var adProvider: Long = 2
    /**
     * Shows the result panel with only an error message. The action buttons keep whatever state
     * checkUrl gave them, which is disabled.
     */
    fun showResultError(@StringRes resId: Int) {
        mClResult.visibility = View.VISIBLE
        mTvResultError.setText(resId)
        mTvResultError.visibility = View.VISIBLE
        mIvThumbnail.visibility = View.GONE
    }

    /**
     * Hides the keyboard, trims the typed text, and then either shows the cached result again or
     * checks the link anew. Offline, it shows the connection error without touching
     * parseResult.link.
     */
    fun checkUrlInput() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(mEtInputUrl.windowToken, 0)
        val str = mEtInputUrl.text.toString()
        // strip leading and trailing whitespace and control characters
        var endIndex = str.length - 1
        // Trace for "  abc \n" (length 7): startIndex moves from 0 to 2 at 'a', then endIndex
        // moves from 6 to 4 at 'c', so the result is subSequence(2, 5), which is "abc". Any
        // character whose code is at or below the space character counts as blank.
        var startIndex = 0
        // 0 while scanning forward from the start; 1 once a visible character is found, after
        // which only the end index moves backward.
        var startFound = 0
        while (startIndex <= endIndex) {
            val z = str[if (startFound == 0) startIndex else endIndex] <= ' '
            if (startFound == 0) {
                if (!z) {
                    startFound = 1
                } else {
                    startIndex++
                }
            } else if (!z) {
                break
            } else {
                endIndex--
            }
        }
        // Text that is empty or all blank ends with startIndex one past endIndex, so this gives an
        // empty string and no exception.
        val url = str.subSequence(startIndex, endIndex + 1).toString()
        if (VideoApi.fetcher.isNetworkAvailable(this)) {
            // A cached connection failure (errorCode 1) is never reused, so pressing check again
            // retries the network. Any other cached result for the same text is shown again
            // without a new request.
            if (parseResult.link == url && parseResult.errorCode != 1) {
                showParseResult(parseResult)
            } else {
                checkUrl(url)
            }
        } else {
            showConnectionError()
        }
    }

    /**
     * kind 1 means video, 2 image, and 3 music. A kind outside 1 to 3 gets no title but the music
     * folder and name. Cancel and download clicks are routed to the dialog itself, which holds the
     * listener for each button.
     */
    fun showSaveDialog(kind: Int) {
        var folderDefault: String
        val dialog = SaveDialog(this)
        when (kind) {
            1 -> {
                dialog.setTitle(applicationContext.getString(R.string.set_video_path))
            }
            2 -> {
                dialog.setTitle(applicationContext.getString(R.string.set_image_path))
            }
            3 -> {
                dialog.setTitle(applicationContext.getString(R.string.set_music_path))
            }
        }
        val btnCancel = applicationContext.getString(R.string.cancel)
        val cancelListener = DismissDialogListener()
        dialog.cancelButton!!.text = btnCancel
        val cancelView: View = dialog.cancelButton!!
        dialog.cancelView = cancelView
        dialog.cancelListener = cancelListener
        cancelView.setOnClickListener(dialog)
        val btnDownload = applicationContext.getString(R.string.download)
        // Reads dialog.fileName when the button is clicked, not when the dialog is built, so a
        // name the dialog stores after show is the one downloaded.
        val okListener = object : ChoiceDialog.ChoiceListener {
            override fun onChoice(clicked: Dialog) {
                clicked.dismiss()
                downloadMedia(kind, dialog.fileName)
            }
        }
        dialog.downloadButton!!.text = btnDownload
        val okView: View = dialog.downloadButton!!
        dialog.okView = okView
        dialog.okListener = okListener
        okView.setOnClickListener(dialog)
        when (kind) {
            1 -> {
                // The default folder is the external storage root plus DownloadPaths.videosRoot.
                // The image and music cases below follow the same pattern with their own roots.
                folderDefault = Environment.getExternalStorageDirectory().path + File.separator + DownloadPaths.videosRoot
                dialog.folder = folderDefault
                dialog.folderInput?.text = folderDefault
                dialog.fileNameInput?.text = ""
                if ("".isEmpty()) {
                    // The hint shows the extension but fileName does not. The pattern MMddyyhhmmss
                    // is month, day, two-digit year, 12-hour hour, minute and second, with no
                    // AM/PM marker.
                    dialog.fileNameInput?.hint = "Tikdown-video-" +
                            SimpleDateFormat("MMddyyhhmmss", Locale.US).format(Date()) + ".mp4"
                    dialog.fileName = "Tikdown-video-" +
                            SimpleDateFormat("MMddyyhhmmss", Locale.US).format(Date())
                } else {
                    dialog.fileNameInput?.hint = ".mp4"
                    dialog.fileName = ""
                }
            }

            2 -> {
                folderDefault = Environment.getExternalStorageDirectory().path + File.separator + DownloadPaths.imagesRoot
                dialog.folder = folderDefault
                dialog.folderInput?.text = folderDefault
                dialog.fileNameInput?.text = ""
                if ("".isEmpty()) {
                    dialog.fileNameInput?.hint = "Tikdown-image-" +
                            SimpleDateFormat("MMddyyhhmmss", Locale.US).format(Date()) + ".jpg"
                    dialog.fileName = "Tikdown-image-" +
                            SimpleDateFormat("MMddyyhhmmss", Locale.US).format(Date())
                } else {
                    dialog.fileNameInput?.hint = ".jpg"
                    dialog.fileName = ""
                }
            }

            else -> {
                folderDefault = Environment.getExternalStorageDirectory().path + File.separator + DownloadPaths.audiosRoot
                dialog.folder = folderDefault
                dialog.folderInput?.text = folderDefault
                dialog.fileNameInput?.text = ""
                if ("".isEmpty()) {
                    dialog.fileNameInput?.hint = "Tikdown-music-" +
                            SimpleDateFormat("MMddyyhhmmss", Locale.US).format(Date()) + ".mp3"
                    dialog.fileName = "Tikdown-music-" +
                            SimpleDateFormat("MMddyyhhmmss", Locale.US).format(Date())
                } else {
                    dialog.fileNameInput?.hint = ".mp3"
                    dialog.fileName = ""
                }
            }
        }
        dialog.show()
    }

    /**
     * Has no reference to the activity. It only closes the dialog it is given, and is used for the
     * cancel buttons here and in showPermissionDialog.
     */
    class DismissDialogListener : ChoiceDialog.ChoiceListener {
        override fun onChoice(dialog: Dialog) {
            dialog.dismiss()
        }
    }

    /**
     * Greys out all three action buttons and hides the old result before checking, because
     * showParseResult only ever turns buttons on. A link can end three ways: invalid, handed to
     * UrlCheckCoroutine, or a connection error.
     */
    fun checkUrl(url: String) {
        mTvRepost.isEnabled = false
        mTvRepost.background =
            resources.getDrawable(R.drawable.bkg_btn_disable, theme)
        mTvRepost.setTextColor(ContextCompat.getColor(applicationContext, R.color.color_text_gray))
        mTvSavePhoto.isEnabled = false
        mTvSavePhoto.background =
            resources.getDrawable(R.drawable.bkg_btn_disable, theme)
        mTvSavePhoto.setTextColor(ContextCompat.getColor(applicationContext, R.color.color_text_gray))
        mTvSaveVideo.isEnabled = false
        mTvSaveVideo.background =
            resources.getDrawable(R.drawable.bkg_btn_disable, theme)
        mTvSaveVideo.setTextColor(ContextCompat.getColor(applicationContext, R.color.color_text_gray))
        mClResult.visibility = View.GONE
        mIvKind.visibility = View.INVISIBLE
        mRlDonwloadProgress.visibility = View.VISIBLE
        // SRC_IN replaces the spinner's own colour with color_main while keeping its shape.
        mPgrLoading.indeterminateDrawable.colorFilter =
            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(applicationContext, R.color.color_main),
                BlendModeCompat.SRC_IN
            )
        mTvLoading.text = applicationContext.getString(R.string.checking_url)
        if (App.isNetworkAvailable()) {
            if (parseResult == null) {
                parseResult = DownloadSettings()
            }
            // link is set before validation, so an invalid link is cached too. Re-checking the
            // same text then shows "invalid" again without parsing it.
            parseResult.link = url
            // toHttpUrlOrNull returns null for text without an http or https scheme, such as a
            // bare host name. Such text is marked invalid with errorCode 0.
            if (url.toHttpUrlOrNull() == null) {
                parseResult.enabled = false
                parseResult.errorCode = 0
                showParseResult(parseResult)
                return
            } else if (url.contains(targetHost, false)) {
                CoroutineScope(Dispatchers.IO).launch {
                    UrlCheckCoroutine(this@ActivityMain, url).run()
                }
            } else {
                // A well-formed link to another host gets the same errorCode 0 as a malformed one,
                // so both show "invalid link".
                parseResult.enabled = false
                parseResult.errorCode = 0
                showParseResult(parseResult)
                return
            }
        } else {
            showConnectionError()
        }
    }

    fun showPermissionDialog() {
        // The Ok action goes to PermissionDialogListener with this activity; Cancel only closes
        // the dialog.
        val dialog = ConfirmDialog(this)
        dialog.setTitle("Request permission")
        dialog.setMessage("This app requires access to storage. Please go to App Setting to get permission to continue")
        dialog.setCancelAction("Cancel", DismissDialogListener())
        dialog.setOkAction("Ok", PermissionDialogListener(this))
        dialog.show()
    }

    /**
     * Returns at once if the activity is finishing or destroyed, so a late background result
     * touches no dead views. The result is stored as parseResult before any view work, so later
     * identical checks reuse it.
     */
    fun showParseResult(result: DownloadSettings) {
        if (this.isFinishing || this.isDestroyed) return
        mRlDonwloadProgress.visibility = View.GONE
        parseResult = result
        // A disabled result with an unlisted error code only hides the spinner; the result panel
        // stays as checkUrl left it.
        if (!result.enabled) {
            if (parseResult.errorCode == 1) {
                showResultError(R.string.connection_failed)
                return
            } else if (parseResult.errorCode == 0) {
                showResultError(R.string.invalid_link)
                return
            } else if (parseResult.errorCode == 4) {
                showResultError(R.string.not_support)
                return
            } else if (parseResult.errorCode == 3) {
                // No return here, but nothing follows in the disabled branch, so the effect is the
                // same as for the other codes.
                showResultError(R.string.not_found)
            }
        } else {
            // The enabled path only turns buttons on, never off. A result with neither URL leaves
            // all three buttons as checkUrl greyed them.
            mTvResultError.visibility = View.GONE
            mClResult.visibility = View.VISIBLE
            mIvThumbnail.visibility = View.VISIBLE
            // A non-empty thumbnailUrl enables repost and save photo. A non-empty videoUrl enables
            // repost and save video and shows the video icon. Both can apply at once.
            if (!parseResult.thumbnailUrl.isEmpty()) {
                mTvRepost.isEnabled = true
                mTvRepost.background = ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.bkg_btn_purple
                )
                mTvRepost.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
                mTvSavePhoto.isEnabled = true
                mTvSavePhoto.background = ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.bkg_btn_purple
                )
                mTvSavePhoto.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
            }
            if (!parseResult.videoUrl.isEmpty()) {
                mTvRepost.isEnabled = true
                mTvRepost.background = ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.bkg_btn_purple
                )
                mTvRepost.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
                mTvSaveVideo.isEnabled = true
                mTvSaveVideo.background = ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.bkg_btn_purple
                )
                mTvSaveVideo.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
                mIvKind.visibility = View.VISIBLE
                mIvKind.setImageDrawable(
                    ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.ic_video
                    )
                )
            }
            // Glide loads the thumbnail into mIvThumbnail; an empty thumbnailUrl leaves the view
            // showing whatever it had before.
            if (parseResult.thumbnailUrl.isNotEmpty()) {
                Glide.with(this).load(parseResult.thumbnailUrl).into(mIvThumbnail)
            }
        }
    }

    /**
     * Null context is ignored. API 25 uses SafeToast. Below API 30 the system toast is centred;
     * from 30 on, gravity is not applied to text toasts.
     */
    fun showToast(context: Context?, content: String) {
        if (context == null) return
        val version = Build.VERSION.SDK_INT
        // API 25 is Build.VERSION_CODES.N_MR1, so SafeToast is used on that version alone; every
        // other version builds a short system toast.
        if (version == Build.VERSION_CODES.N_MR1) {
            val toast = SafeToast.make(context, content)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        } else {
            val toast = Toast.makeText(context, content, Toast.LENGTH_SHORT)
            if (version < Build.VERSION_CODES.R) {
                toast.setGravity(Gravity.CENTER, 0, 0)
            }
            toast.show()
        }
    }

    /**
     * Saves the flag first and then updates the views. Passing true clears the ad container and
     * hides the premium icon every time. Passing false rebuilds ads only if they had been removed,
     * so calling it again while ads are shown only rewrites the preference.
     */
    fun updateAdsVisibility(shouldRemove: Boolean) {
        val container = findViewById<FrameLayout>(R.id.fl_custom_ads)
        // Saved first: the ad managers read the flag while the ads are rebuilt below.
        val prefs = applicationContext.getSharedPreferences(
            applicationContext.packageName,
            MODE_PRIVATE
        )
        prefs.edit().putBoolean("tikdown_remove_ads", shouldRemove).apply()
        if (shouldRemove) {
            adsRemoved = true
            container.removeAllViews()
            mIvPremium.visibility = View.GONE
        } else if (adsRemoved) {
            adsRemoved = false
            mIvPremium.visibility = View.VISIBLE
            // Provider 2 renders through NativeAdHelper. Any other provider wires NativeAdManager
            // to a new AdContainer and binds right away when a valid ad is cached. Otherwise it
            // queues ViewPostAction on the container's message queue.
            if (adProvider == 2L) {
                NativeAdHelper.getInstance().renderAd(applicationContext, container)
            } else {
                val context = applicationContext
                try {
                    val adManager = NativeAdManager.instance
                    val adContainer = AdContainer(container)
                    adManager.container = adContainer
                    adManager.readyListener = AppUtils.NativeAdManagerListener(adManager, context, container)
                    container.visibility = View.VISIBLE
                    if (adManager.getValidNativeAd() != null) {
                        adManager.bindContainer(context, adContainer)
                    } else {
                        container.post(
                            ViewPostAction(
                                adManager,
                                context,
                                adContainer
                            )
                        )
                    }
                } catch (th: Exception) {
                }
            }
        }
    }

    companion object {
        // Starts the activity only when an intent was given
        @JvmStatic
        fun startActivityIfPresent(context: Context, intent: Intent?) {
            // The fixed log line is written on every call, even when the intent is null and
            // nothing starts.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) return
            context.startActivity(intent)
        }
    }

    /**
     * kind 1 enqueues videoUrl, 2 saves the thumbnail image's file, and 3 enqueues musicUrl. An
     * empty or null name becomes a timestamp name. The name sits in an ObjectRef so
     * ImageSaveListener reads the final value.
     */
    fun downloadMedia(kind: Int, fileName: String?) {
        // The empty-name checks below read fileNameBox.element, so a null or empty fileName is
        // replaced before use.
        val fileNameBox = Ref.ObjectRef<String>()
        fileNameBox.element = fileName
        val fetch = DownloadManager.get(this).downloader
        // ReloadTask is posted to the fetch handler while fetch.lock is held, the same way
        // onCreate registers and onDestroy removes the listener. It is queued before any enqueue
        // below.
        synchronized(fetch.lock) {
            fetch.handler.post(ReloadTask(fetch))
        }
        when (kind) {
            1 -> {
                // The list is shown even when videoUrl is empty and nothing is enqueued.
                mRlDownloadList.visibility = View.VISIBLE
                if (fileNameBox.element == null || fileNameBox.element!!.isEmpty()) {
                    fileNameBox.element =
                        if ("".isEmpty()) "Tikdown-video-" + SimpleDateFormat(
                            "MMddyyhhmmss",
                            Locale.US
                        ).format(
                            Date()
                        ) else ""
                }

                if (!parseResult.videoUrl.isEmpty()) {
                    // Enqueues with the source link and kind, so the download list can tell the
                    // entries apart, and then refreshes that list.
                    DownloadManager.get(this)
                        .enqueue(parseResult.videoUrl, parseResult.thumbnailUrl, fileNameBox.element, parseResult.link, kind)
                    updateDownloadList()
                }
            }
            // Images do not go through the fetch queue. Glide downloads the thumbnail to its cache
            // and ImageSaveListener receives the file with the name box, so the download list is
            // not opened.
            2 -> {
                if (fileNameBox.element == null || fileNameBox.element!!.isEmpty()) {
                    fileNameBox.element =
                        if ("".isEmpty()) "Tikdown-image-" + SimpleDateFormat(
                            "MMddyyhhmmss",
                            Locale.US
                        ).format(
                            Date()
                        ) else ""
                }
                Glide.with(this).downloadOnly().load(parseResult.thumbnailUrl)
                    .listener(ImageSaveListener(fileNameBox, this))
                    .submit()
            }
            // Same flow as video, but for musicUrl with the music name prefix.
            3 -> {
                mRlDownloadList.visibility = View.VISIBLE
                if (fileNameBox.element == null || fileNameBox.element!!.isEmpty()) {
                    fileNameBox.element =
                        if ("".isEmpty()) "Tikdown-music-" + SimpleDateFormat(
                            "MMddyyhhmmss",
                            Locale.US
                        ).format(
                            Date()
                        ) else ""
                }
                if (!parseResult.musicUrl.isEmpty()) {
                    DownloadManager.get(this)
                        .enqueue(parseResult.musicUrl, parseResult.thumbnailUrl, fileNameBox.element, parseResult.link, kind)
                    updateDownloadList()
                }
            }
        }
    }

    /**
     * A null or empty list restores ads. Any purchase removes them, then validates on the IO
     * dispatcher using billingManager.purchases rather than the list passed in.
     */
    override fun onPurchasesUpdated(purchases: List<Purchase>?) {
        if (purchases == null || purchases.isEmpty()) {
            updateAdsVisibility(false)
        } else {
            updateAdsVisibility(true)
            CoroutineScope(Dispatchers.IO).launch {
                PurchaseValidator(
                    this@ActivityMain,
                    applicationContext,
                    billingManager!!.purchases.toTypedArray()
                ).validate()
            }
        }
    }

    /**
     * Sets isPremium, which lets the premium button start a purchase. Product details are queried
     * again only when more than 360000 ms (6 minutes) have passed since the cached copy: for
     * example, 5 minutes after the last save is skipped, while 7 minutes (420000 ms) triggers a
     * query.
     */
    override fun onDisconnected() {
        isPremium = true
        val lastCheck = getSharedPreferences(packageName, MODE_PRIVATE).getLong("k_c_p_s", 0)
        if (System.currentTimeMillis() - lastCheck > 360000) {
            val skus = listOf("tikdown_remove_ads")
            billingManager!!.executeServiceRequest(
                BillingResultHandler(
                    skus,
                    billingManager!!,
                    { skuDetailsList ->
                        // Cache the product details so the purchase flow can start without a new query
                        val skuDetails = skuDetailsList?.firstOrNull()
                        // When the query returns no details, nothing is saved, so the next
                        // disconnect queries again.
                        if (skuDetails != null) {
                            getSharedPreferences(packageName, MODE_PRIVATE).edit()
                                .putString("k_p_json", skuDetails.originalJson)
                                .putLong("k_c_p_s", System.currentTimeMillis())
                                .apply()
                        }
                    }
                )
            )
        }
    }

    /**
     * Lists the saved files on the IO dispatcher. Until the "Image_Rescan" flag is set, it hands
     * all their paths to MediaScannerConnection with no MIME types and no callback so the media
     * store indexes them. The flag is then written even if the scan threw, so the rescan happens
     * once.
     */
    override fun updateDataChanged() {
        CoroutineScope(Dispatchers.IO).launch {
            val list = AppUtils.listSavedFiles()
            val context: Context = this@ActivityMain
            val rescanned = try {
                context.getSharedPreferences(context.packageName, MODE_PRIVATE).getBoolean("Image_Rescan", false)
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            // media files are rescanned only once
            if (!rescanned) {
                val items = list as ArrayList<MediaItem>
                val paths = arrayOfNulls<String>(items.size)
                for (index in 0 until items.size) {
                    paths[index] = items[index].path
                }
                try {
                    MediaScannerConnection.scanFile(this@ActivityMain, paths, null, null)
                } catch (e: Exception) {
                }
                val editor = context.getSharedPreferences(context.packageName, MODE_PRIVATE).edit()
                editor.putBoolean("Image_Rescan", true)
                editor.apply()
            }
        }
    }

    override fun updateDownloadList() {
        // Cancelled, completed, removed and deleted entries are first deleted from this manager's
        // group. The group's remaining downloads are then requested with DownloadEventListener.
        val manager = DownloadManager.get(this)
        val filters = listOf(
            DownloadStatus.CANCELLED,
            DownloadStatus.COMPLETED,
            DownloadStatus.REMOVED,
            DownloadStatus.DELETED
        )
        manager.downloader.deleteWithStatus(manager.groupId, filters)
        manager.downloader.getDownloadsInGroup(manager.groupId, DownloadEventListener(manager))
        // Visibility is decided from the adapter's downloads list, but the height comes from
        // itemCount.
        if (mAdapterDownload.downloads.size > 0) {
            mIvDownload.visibility = View.VISIBLE
            mRvDownload.visibility = View.VISIBLE
            mRlDownloadList.visibility = View.VISIBLE
            val vHeight = resources.getDimensionPixelSize(R.dimen.item_download_height)
            val vParam = mRvDownload.layoutParams
            // The list shows at most four rows without scrolling. With a row height of 72 px, 3
            // items give 216 px, and 7 items are capped at 4 × 72 = 288 px.
            if (mAdapterDownload.itemCount < 5) {
                vParam.height = vHeight * mAdapterDownload.itemCount
            } else {
                vParam.height = vHeight * 4
            }
            mRvDownload.layoutParams = vParam
        } else {
            mIvDownload.visibility = View.GONE
            mRvDownload.visibility = View.GONE
        }
    }

    /**
     * Reports a pending purchase with a short centred toast, using SafeToast on API 25 as
     * showToast does.
     */
    override fun onPendingPurchase() {
        if (applicationContext != null) {
            val version = Build.VERSION.SDK_INT
            if (version == 25) {
                val toast = SafeToast.make(
                    applicationContext,
                    applicationContext.resources.getText(R.string.purchase_on_pending)
                )
                // 17 is the value of Gravity.CENTER. Unlike showToast, gravity is applied here on
                // every API level.
                toast.setGravity(17, 0, 0)
                toast.show()
            } else {
                val toast = Toast.makeText(
                    applicationContext,
                    R.string.purchase_on_pending,
                    Toast.LENGTH_SHORT
                )
                toast.setGravity(17, 0, 0)
                toast.show()
            }
        }
    }

    /**
     * The order matters: views are bound before fonts and listeners use them, and downloadListener
     * is registered before the adapter is set as progressListener and before the first
     * updateDownloadList.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ButterKnife.bind(this)
        FontCache.applyTypeface(mTvTitle, "Poppins-Bold.ttf")
        FontCache.applyTypeface(mEtInputUrl, "Poppins-Light.ttf")
        FontCache.applyTypeface(mTvPasteUrl, "Poppins-Bold.ttf")
        FontCache.applyTypeface(mTvCheckUrl, "Poppins-Bold.ttf")
        FontCache.applyTypeface(mTvRepost, "Poppins-Bold.ttf")
        FontCache.applyTypeface(mTvSavePhoto, "Poppins-Bold.ttf")
        FontCache.applyTypeface(mTvSaveVideo, "Poppins-Bold.ttf")
        FontCache.applyTypeface(mTvGuideTitle, "Poppins-Bold.ttf")
        FontCache.applyTypeface(mTvNumber1, "Poppins-Bold.ttf")
        FontCache.applyTypeface(mTvGuide1, "Poppins-SemiBold.ttf")
        FontCache.applyTypeface(mTvGuideSub1, "Poppins-Light.ttf")
        FontCache.applyTypeface(mTvNumber2, "Poppins-Bold.ttf")
        FontCache.applyTypeface(mTvGuide2, "Poppins-SemiBold.ttf")
        FontCache.applyTypeface(mTvGuideSub2, "Poppins-Light.ttf")
        FontCache.applyTypeface(mTvResultError, "Poppins-Bold.ttf")
        mEtInputUrl.addTextChangedListener(this)
        billingManager = BillingManager(applicationContext, this)
        val prefs = applicationContext.getSharedPreferences(
            applicationContext.packageName,
            MODE_PRIVATE
        )
        // The saved ad-removal flag and the remote "ad_sdk" value decide which ad SDK preloads.
        // When ads are removed, nothing is loaded.
        adsRemoved = prefs.getBoolean("tikdown_remove_ads", false)
        adProvider = FirebaseRemoteConfig.getInstance().getLong("ad_sdk")
        if (adsRemoved) {
            mIvPremium.visibility = View.GONE
        } else if (adProvider == 2L) {
            AppLovinInterstitialManager.getInstance().loadAd(this)
            NativeAdHelper.getInstance().loadAd(applicationContext)
        } else {
            AdMobInterstitialManager.instance.refreshConfig(this)
            NativeAdManager.instance.loadNativeAd(applicationContext)
        }
        val fetch = DownloadManager.get(this).downloader
        synchronized(fetch.lock) {
            // Paired with the removal in onDestroy. Both go through the fetch handler under
            // fetch.lock.
            fetch.handler.post(FetchRegisterTask(fetch, downloadListener))
        }
        mAdapterDownload = DownloadAdapter(this, this)
        // The group's downloads reach the list, so a screen created while downloads run shows them.
        DownloadManager.get(this).progressListener = mAdapterDownload
        mRvDownload.layoutManager = CustomLinearLayoutManager(this)
        val dd = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dd.setDrawable(
            ContextCompat.getDrawable(
                this,
                R.drawable.divider
            )!!)
        mRvDownload.addItemDecoration(dd)
        mRvDownload.setHasFixedSize(true)
        mRvDownload.adapter = mAdapterDownload
        mRlDownloadList.visibility = View.GONE
        updateDownloadList()
        // From API 23 on, storage permission is asked at runtime, and permissionLauncher creates
        // the directories whatever the answer is. Older versions grant it at install, so the
        // directories are made right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionLauncher.launch(
                arrayOf(
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_EXTERNAL_STORAGE"
                )
            )
        } else {
            AppUtils.ensureDirectories()
        }
        // The LOGIN extra equal to 1 re-runs the background check on parseResult.link, which on a
        // new activity holds whatever DownloadSettings() starts with.
        val result = if (intent != null) intent.getIntExtra("LOGIN", 0) else 0
        if (result == 1) {
            CoroutineScope(Dispatchers.IO).launch {
                UrlCheckCoroutine(this@ActivityMain, parseResult.link).run()
            }
        }
        val lastVideoCheck = getSharedPreferences(packageName, MODE_PRIVATE).getLong("kk_c_v_t", 0)
        // 10800000 ms is 3 hours. The timestamp is saved before the fetch starts, so a failed
        // fetch is not retried until 3 hours later.
        if (System.currentTimeMillis() - lastVideoCheck >= 10800000) {
            val currentTime = System.currentTimeMillis()
            getSharedPreferences(packageName, MODE_PRIVATE).edit().putLong("kk_c_v_t", currentTime)
                .apply()
            CoroutineScope(Dispatchers.IO).launch {
                AdsTypeFetcher(this@ActivityMain, applicationContext).fetch()
            }
        }
    }

    /**
     * targetHost is set here on every resume, so link matching depends on onResume having run.
     * Purchases are queried only when the billing manager's responseCode is 0.
     */
    override fun onResume() {
        super.onResume()
        targetHost = AppUtils.decodeBase64("dGlrdG9rLmNvbS8=")
        if (billingManager == null) {
            billingManager = BillingManager(applicationContext, this)
        }
        if (billingManager!!.responseCode == 0) {
            billingManager!!.queryPurchases()
        }
        val container = findViewById<FrameLayout>(R.id.fl_custom_ads)
        if (adsRemoved) {
            container.removeAllViews()
            mIvPremium.visibility = View.GONE
        } else {
            if (applicationContext != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    AppsListFetcher(applicationContext).fetch()
                }
            }
            // Ads are shown again on each resume through the provider chosen in onCreate. The apps
            // list is fetched on the IO dispatcher only when ads are not removed.
            if (adProvider == 2L) {
                AppUtils.showHomeAd(applicationContext, container)
            } else {
                AdMobInterstitialManager.instance.refreshConfig(this)
                AppUtils.showNativeAd(applicationContext, container)
            }
        }
        // Hides the download icon and the list panel while the adapter holds no downloads.
        if (mAdapterDownload.downloads.size == 0) {
            mIvDownload.visibility = View.GONE
            mRlDownloadList.visibility = View.GONE
        }
    }

    /**
     * The shared fetch outlives this screen, so the listener registered in onCreate is removed
     * the same way, on the fetch's task thread.
     */
    override fun onDestroy() {
        val fetch = DownloadManager.get(this).downloader
        synchronized(fetch.lock) {
            fetch.handler.post { fetch.listenerHub.remove(downloadListener) }
        }
        super.onDestroy()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    /**
     * Non-empty text shows the clear button. Empty text, including text cleared by the clear
     * button, hides it and sets the paste button's label: btn_paste when the clipboard holds a
     * matching link, default_url otherwise.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (s.isNotEmpty()) {
            mImgClear.visibility = View.VISIBLE
            return
        }
        mImgClear.visibility = View.GONE
        val clipboard = AppUtils.getClipboardText(applicationContext)
        if (clipboard == null || !clipboard.contains(targetHost, false)) {
            mTvPasteUrl.text = getString(R.string.default_url)
        } else {
            mTvPasteUrl.text = getString(R.string.btn_paste)
        }
    }

    override fun afterTextChanged(s: Editable) {
    }

    /**
     * Dispatches clicks by view id; ids not listed do nothing.
     */
    fun onUIAction(view: View) {
        when (view.id) {
            R.id.img_clear -> {
                mImgClear.visibility = View.GONE
                mEtInputUrl.setText("")
            }

            R.id.iv_close_download_list -> {
                mRlDownloadList.visibility = View.GONE
            }

            R.id.iv_download -> {
                mRlDownloadList.visibility = View.VISIBLE
            }

            R.id.iv_gallery -> {
                // Both storage permissions must be granted to open the history screen; otherwise
                // the permission dialog explains how to grant them.
                if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    val galleryIntent = Intent(this, ActivityHistory::class.java)
                    // SUCCESS 0 marks a manual visit, while onCompleted passes 1 after a download.
                    galleryIntent.putExtra("SUCCESS", 0)
                    startActivityIfPresent(this, galleryIntent)
                } else {
                    showPermissionDialog()
                }
            }

            R.id.iv_ig -> {
                // open the TikTok app, or its store page when it is missing
                var flag = false
                try {
                    // getLaunchIntentForPackage returns null when the app is missing; it does not
                    // throw, so that case is sent to the store fallbacks below.
                    val launchIntent = packageManager.getLaunchIntentForPackage("com.ss.android.ugc.trill")
                    if (launchIntent != null) {
                        startActivityIfPresent(this, launchIntent)
                        flag = true
                    } else throw ActivityNotFoundException()
                } catch (e: ActivityNotFoundException) {
                    try {
                        // The store fallbacks run when the app is missing or starting it throws
                        // ActivityNotFoundException.
                        startActivityIfPresent(this, Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.ss.android.ugc.trill")))
                        flag = true
                    } catch (e2: ActivityNotFoundException) {
                        startActivityIfPresent(
                            this,
                            Intent(
                                "android.intent.action.VIEW",
                                Uri.parse("https://play.google.com/store/apps/details?id=com.ss.android.ugc.trill")
                            )
                        )
                    }
                }
                // flag stays false only when the web store page was the fallback used, so that
                // case also shows the install toast.
                if (!flag) {
                    showToast(this, this.getString(R.string.err_need_install_tittokapp))
                }
            }

            R.id.iv_menu -> {
                startActivityIfPresent(this, Intent(this, ActivitySetting::class.java))
            }

            R.id.iv_premium -> {
                if (isPremium) {
                    // Uses the product JSON cached by onDisconnected. An empty cache does nothing,
                    // and a bad JSON that makes SkuDetails throw is ignored.
                    val sdp = this.getSharedPreferences(this.packageName, MODE_PRIVATE).getString("k_p_json", "")
                    if (sdp != "") {
                        try {
                            billingManager!!.launchBillingFlow(this, SkuDetails(sdp!!))
                            return
                        } catch (ignored: Exception) {
                            return
                        }
                    }
                    return
                }
                return
            }

            R.id.tv_check_url -> {
                checkUrlInput()
            }

            R.id.tv_paste_url -> {
                var inputUrl = ""
                AppUtils.getClipboardText(this)
                // When the clipboard lacks a matching link, the remote default link replaces it.
                // That link is also copied to the clipboard, with itself as the label, before it
                // fills the field.
                var url = AppUtils.getClipboardText(applicationContext)
                if (url == null || !url.contains(targetHost, false)) {
                    // fall back to the remotely configured default link
                    val key = "default_url"
                    inputUrl = FirebaseRemoteConfig.getInstance().getString(key)
                    try {
                        val clipboard = applicationContext.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText(inputUrl, inputUrl))
                    } catch (ignored: Exception) {
                    }
                    url = inputUrl
                }
                mEtInputUrl.setText(url)
                // checkUrlInput trims the pasted text and reuses a cached result for the same
                // link.
                checkUrlInput()
            }

            R.id.tv_save_music -> {
                showSaveDialog(3)
            }

            R.id.tv_save_photo -> {
                showSaveDialog(2)
            }

            R.id.tv_save_video -> {
                showSaveDialog(1)
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (clipboardCheckEnabled) {
            val url = AppUtils.getClipboardText(applicationContext)
            // A link equal to the last checked link is skipped, so each focus change does not
            // re-check the same link.
            if (url != null && url.contains(targetHost, false) && !this.isFinishing && parseResult.link != url) {
                mEtInputUrl.setText(url)
                checkUrl(url)
            }
        }
    }

    /**
     * Leaves parseResult.link as it was.
     */
    fun showConnectionError() {
        mRlDonwloadProgress.visibility = View.GONE
        // errorCode 1 keeps checkUrlInput from reusing this failure.
        parseResult.errorCode = 1
        showResultError(R.string.connection_failed)
        showToast(this, this.resources.getString(R.string.check_internet_connection))
    }

    override fun onBillingReady() {
    }

    /**
     * Each event updates the adapter's row. onProgress passes the real time left in ms, and every
     * other event passes -1L.
     */
    val downloadListener: FetchListener = object : FetchListener {
        override fun onAdded(download: Download) {
            mAdapterDownload.addDownload(download)
        }

        override fun onError(download: Download, error: FetchError, e: Throwable?) {
            mAdapterDownload.updateDownload(download, -1L)
        }

        override fun onCancelled(download: Download) {
            mAdapterDownload.updateDownload(download, -1L)
        }

        override fun onCompleted(download: Download) {
            mAdapterDownload.updateDownload(download, -1L)
            val rv: RecyclerView = mRvDownload
            // After a completion, the list scrolls smoothly back to row 0, snapping that row to
            // the top edge.
            val scroller: RecyclerView.SmoothScroller = SnapPreferenceScroller(LinearSmoothScroller.SNAP_TO_START, rv.getContext())
            scroller.setTargetPosition(0)
            val layoutManager = rv.getLayoutManager()
            if (layoutManager != null) {
                layoutManager.startSmoothScroll(scroller)
            }
            // When the adapter is empty after the update, the list closes and the history screen
            // opens with SUCCESS 1.
            if (mAdapterDownload.itemCount == 0) {
                mRlDownloadList.visibility = View.GONE
                val historyIntent = Intent(this@ActivityMain, ActivityHistory::class.java)
                historyIntent.putExtra("SUCCESS", 1)
                startActivityIfPresent(this@ActivityMain, historyIntent)
            }
        }

        override fun onDeleted(download: Download) {
            mAdapterDownload.updateDownload(download, -1L)
        }

        override fun onProgress(download: Download, etaInMill: Long, downloadedIB: Long) {
            mAdapterDownload.updateDownload(download, etaInMill)
        }

        override fun onPaused(download: Download) {
            mAdapterDownload.updateDownload(download, -1L)
        }

        override fun onRemoved(download: Download) {
            mAdapterDownload.updateDownload(download, -1L)
        }

        override fun onResumed(download: Download) {
            mAdapterDownload.updateDownload(download, -1L)
        }

        override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
            mAdapterDownload.updateDownload(download, -1L)
        }
    }

    /**
     * Registered in a property initializer, so registration happens before onCreate launches it,
     * as ActivityResult registration must precede the STARTED state. The callback ignores which
     * permissions were granted.
     */
    val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            AppUtils.ensureDirectories()
        }
}
