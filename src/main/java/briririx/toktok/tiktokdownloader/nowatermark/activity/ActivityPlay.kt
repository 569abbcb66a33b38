/*
 * Displays one local file whose path arrives in the "filePath" extra: a path ending in ".jpg" is
 * drawn as a bitmap through Glide, and any other path is played by a SimpleExoPlayer that
 * showMedia builds and feeds. Unless the stored "tikdown_remove_ads" flag is set, onCreate shows
 * an interstitial and a banner from the SDK picked by remote config, and once the video size or
 * bitmap size is known, showAdForHeight fills adContainer with an ad that fits the leftover
 * height. The player is built in showMedia and torn down in releasePlayer, from onStart to onStop
 * on API 24 and up and from onResume to onPause below that. releasePlayer stores position, window
 * and play flag, so the next showMedia resumes from the same point. The share, repost and back
 * actions release a video player before handing the file to another app or closing.
 */
package briririx.toktok.tiktokdownloader.nowatermark.activity

import ads.AdMobInterstitialManager
import ads.AppLovinInterstitialManager
import ads.BannerAdManager
import ads.MaxBannerListener
import ads.MaxBannerLoader
import ads.MaxBannerManager
import ads.NativeAdHelper
import ads.NativeAdManager
import ads.AdContainer
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import butterknife.BindView
import butterknife.ButterKnife
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.IllegalSeekPositionException
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.gms.ads.AdView
import com.safedk.android.utils.Logger
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayerImpl
import com.google.android.exoplayer2.ExoPlayerImplInternal
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.MediaSourceList
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.PlaylistTimeline
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import app.helpers.AppUtils
import app.helpers.FontCache
import helpers.NativeAdLoadTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import briririx.toktok.tiktokdownloader.nowatermark.R
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.util.Assertions
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import java.io.File
import java.util.Collections

/**
 * Handles clicks for back, share and repost itself, but the three icons are wired to it in
 * onCreate only when the intent supplies a file path.
 */
class ActivityPlay : Activity(), View.OnClickListener {
    @BindView(R.id.iv_back)
    lateinit var mImageBack: ImageView

    @BindView(R.id.tv_title)
    lateinit var mTvTitle: TextView

    @BindView(R.id.iv_share)
    lateinit var mIvShare: ImageView

    @BindView(R.id.iv_repost)
    lateinit var mIvRepost: ImageView

    @BindView(R.id.img_view)
    lateinit var mImageView: ImageView

    @BindView(R.id.video_view)
    lateinit var mVideoView: PlayerView

    /**
     * Holds whichever ad this screen shows; the rest of the class reaches it through the
     * adContainer getter.
     */
    @BindView(R.id.fl_ads)
    lateinit var mFlAds: FrameLayout

    /**
     * Set only for videos when ads are enabled; showMedia adds it to each new player and
     * releasePlayer removes it, so the same object outlives player rebuilds.
     */
    var playerListener: Player.Listener? = null
    /**
     * Local file path from the intent; when it is null or empty no media is ever shown.
     */
    var videoPath: String? = null
    var player: SimpleExoPlayer? = null
    /**
     * playbackPosition, currentWindow and playWhenReady are written by releasePlayer and read when
     * showMedia builds the next player, so playback resumes where it stopped.
     */
    var playbackPosition: Long = 0
    var currentWindow = 0
    var playWhenReady = true
    /**
     * 1 means video and 2 means image; onCreate decides this from the path's suffix.
     */
    var mediaType = 1
    /**
     * When true, onCreate loads no ads and sets no listener, and the image callback skips the ad
     * sizing.
     */
    var adsRemoved = false
    /**
     * Kept so that onDestroy can destroy the AppLovin view, and so can the MREC branch of the next
     * showAdForHeight call.
     */
    var maxAdView: MaxAdView? = null
    /**
     * AdMob banner set by loadAdView, paused and resumed along with the activity and destroyed in
     * onDestroy.
     */
    var adView: AdView? = null
    /**
     * Replaced by the remote config value "ad_sdk" in onCreate: 2 selects AppLovin MAX for the
     * interstitial and banners, 1 turns on NativeAdManager in showAdForHeight, and other values
     * use AdMob.
     */
    var adSdkType: Long = 2
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_play)
        ButterKnife.bind(this)
        FontCache.applyTypeface(
            mTvTitle,
            "Poppins-SemiBold.ttf"
        )
        adSdkType = FirebaseRemoteConfig.getInstance().getLong("ad_sdk")
        val bundle = intent.extras
        if (bundle != null) {
            videoPath = bundle.getString("filePath")
            if (videoPath != null) {
                // The suffix starts at the last dot: "/d/clip.mp4" gives ".mp4" and stays a video,
                // "/d/pic.jpg" gives ".jpg" and becomes an image, and a path with no dot gives ""
                // and counts as video. The match is case sensitive, so ".JPG" is played as video.
                val extension =
                    if (videoPath!!.contains(".")) videoPath!!.substring(videoPath!!.lastIndexOf(".")) else ""
                mediaType = if (extension == ".jpg") 2 else 1
                mIvRepost.setOnClickListener(this)
                mIvShare.setOnClickListener(this)
                mImageBack.setOnClickListener(this)
                val preferences =
                    applicationContext.getSharedPreferences(
                        packageName,
                        MODE_PRIVATE
                    )
                adsRemoved = preferences.getBoolean(
                    "tikdown_remove_ads",
                    false
                )
                if (!adsRemoved) {
                    // The interstitial is shown as soon as the screen opens; the close listeners
                    // passed in do nothing when it is dismissed.
                    if (adSdkType == 2L) {
                        val maxBannerManager =
                            MaxBannerManager.instance
                        maxBannerManager.createAdView(applicationContext)
                        AppLovinInterstitialManager.getInstance()
                            .showAd(
                                AppLovinAdCloseListener(),
                                this,
                                true
                            )
                    } else {
                        BannerAdManager.instance.loadBanner(this)
                        AdMobInterstitialManager.instance
                            .showAd(
                                AdMobAdCloseListener(),
                                this,
                                true
                            )
                    }
                    // The container is shown now, and its contents are picked later, once the
                    // media's dimensions are known.
                    adContainer.visibility = View.VISIBLE
                    // Of the overrides below, only onVideoSizeChanged has a body; all the others
                    // are empty.
                    if (mediaType == 1) playerListener = object : Player.Listener {
                        override fun u(events: Player.Events) {}

                        override fun t(error: PlaybackException) {}

                        override fun s(playWhenReady: Boolean) {}

                        override fun S() {}

                        override fun y(playbackState: Int) {}

                        override fun G(playWhenReady: Boolean, playbackState: Int) {}

                        override fun A(isPlayingAd: Boolean) {}

                        override fun W(playWhenReady: Boolean, reason: Int) {}

                        override fun Z() {}

                        override fun k(reason: Int) {}

                        override fun I(reason: Int) {}

                        override fun f() {}

                        override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {}
                        override fun K() {}
                        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}

                        override fun N(reason: Int) {}

                        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {}

                        override fun b() {}
                        override fun c() {}

                        // Works in dp at full screen width. On a 360x760 dp screen, a 1080x1920
                        // portrait video is 1920/1080*360 = 640 dp tall, which leaves 120; minus
                        // 110 that gives 10, so the ad is hidden. A 1920x1080 landscape video is
                        // 202 dp tall, which leaves 558 - 110 = 448 dp for a large ad.
                        override fun onVideoSizeChanged(videoSize: VideoSize) {
                            val screenHeightDp =
                                (resources.displayMetrics.heightPixels / adContainer.context.resources.displayMetrics.density).toInt()
                            val screenWidthDp =
                                (resources.displayMetrics.widthPixels / adContainer.context.resources.displayMetrics.density).toInt()
                            var freeHeightDp = screenHeightDp
                            freeHeightDp -= (videoSize.height.toFloat() / videoSize.width * screenWidthDp).toInt()
                            showAdForHeight(freeHeightDp - 110)
                        }

                        override fun f0(mediaMetadata: MediaMetadata) {}
                        override fun Q(cues: List<Cue>) {}
                        override fun m(metadataList: List<Metadata>) {}
                        override fun onSurfaceSizeChanged(width: Int, height: Int) {}
                        override fun d() {}
                        override fun i() {}

                        override fun e(isLoading: Boolean) {}

                        override fun j0(isPlaying: Boolean) {}

                        override fun onPositionDiscontinuity(
                            oldPosition: Player.PositionInfo,
                            newPosition: Player.PositionInfo,
                            reason: Int
                        ) {}

                        override fun onMetadata(metadata: Metadata) {}

                        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
                    }
                } else {
                    adContainer.visibility =
                        View.GONE
                }
            }
        }
    }

    /**
     * On API 24 and up, the media is loaded in onStart and released in onStop; below that,
     * onResume and onPause do the same work.
     */
    public override fun onStart() {
        super.onStart()
        if (Util.SDK_INT > 23) {
            if (!TextUtils.isEmpty(
                    videoPath
                )
            ) showMedia(videoPath!!)
        }
    }

    public override fun onResume() {
        super.onResume()
        // The AdMob banner paused in onPause goes on again.
        if (adView != null) adView!!.resume()
        if (Util.SDK_INT > 23) {
            // A share chooser only pauses the screen, so the player released for it is built again.
            if (mediaType == 1 && player == null && !TextUtils.isEmpty(videoPath)) showMedia(videoPath!!)
        } else if (!TextUtils.isEmpty(
                videoPath
            )
        ) showMedia(videoPath!!)
    }

    /**
     * The banner is paused before super.onPause; below API 24 the player is also released here, to
     * pair with the load in onResume.
     */
    public override fun onPause() {
        if (adView != null) adView!!.pause()
        super.onPause()
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
    }

    public override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {
            releasePlayer()
        }
    }

    /**
     * The keys "videopath" and "cur_pos" are read back in onRestoreInstanceState; currentWindow
     * and playWhenReady are not stored.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("videopath", videoPath)
        outState.putLong("cur_pos", playbackPosition)
        super.onSaveInstanceState(outState)
    }

    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        videoPath = savedInstanceState.getString("videopath")
        playbackPosition = savedInstanceState.getLong("cur_pos")
        // From API 24 onStart has already built the player, so it is sought to the restored position.
        player?.seekTo(currentWindow, playbackPosition)
    }

    /**
     * An existing player is kept and only its media source is replaced, so calling this again does
     * not stack a second player. For images, the file is loaded again each time.
     */
    fun showMedia(videoPath: String) {
        if (mediaType == 1) {
            imageView.visibility = View.GONE
            playerView.visibility = View.VISIBLE
            if (player == null) {
                val builder = SimpleExoPlayer.Builder(this)
                // Same steps as SimpleExoPlayer.Builder.build()
                Assertions.checkState(!builder.buildCalled)
                builder.buildCalled = true
                player = SimpleExoPlayer(builder)
                // A new player gets the saved play flag, window and position before it gets a
                // source; then the listener is attached.
                playerView.setPlayer(player)
                player!!.setPlayWhenReady(playWhenReady)
                player!!.seekTo(
                    currentWindow,
                    playbackPosition
                )
                if (playerListener != null) {
                    player!!.listeners.add(playerListener!!)
                }
            }
            // The path is a local file, so the source reads it through a file Uri.
            val uri = Uri.fromFile(File(videoPath))
            var versionName: String? = "?"
            try {
                versionName = packageManager.getPackageInfo(
                    packageName,
                    0
                ).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                // the version stays "?"
            }
            // The user agent reaches only the HTTP factory; DefaultDataSourceFactory serves file
            // Uris with its non-HTTP sources.
            val userAgent = "Video downloader" + "/" + versionName + " (Linux;Android " +
                    Build.VERSION.RELEASE + ") " + "ExoPlayerLib/2.15.1"
            val factory = DefaultDataSourceFactory(this, DefaultHttpDataSourceFactory(userAgent))
            val extractorsFactory = DefaultExtractorsFactory()
            // Every extractor from DefaultExtractorsFactory is offered, so the container format is
            // detected from the file itself.
            val extractorFactory = { extractorsFactory.createExtractors() }
            val drmSessionManagerProvider = DefaultDrmSessionManagerProvider()
            val loadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy()
            val mediaItemBuilder = MediaItem.Builder()
            mediaItemBuilder.uri = uri
            val mediaItem = mediaItemBuilder.build()
            // The builder was given a uri, so playbackProperties is present and the !! holds.
            val playbackProperties = mediaItem.playbackProperties!!
            val drmConfiguration = playbackProperties.drmConfiguration
            // A plain file Uri carries no DRM configuration, so this branch takes DRM_UNSUPPORTED.
            // The other path caches one manager per configuration under the provider's lock.
            val drmSessionManager = if (drmConfiguration != null && Util.SDK_INT >= 18) {
                synchronized(drmSessionManagerProvider.lock) {
                    if (!Util.areEqual(drmConfiguration, drmSessionManagerProvider.drmConfiguration)) {
                        drmSessionManagerProvider.drmConfiguration = drmConfiguration
                        drmSessionManagerProvider.manager =
                            drmSessionManagerProvider.createManager(drmConfiguration)
                    }
                    drmSessionManagerProvider.manager!!
                }
            } else {
                DrmSessionManager.DRM_UNSUPPORTED
            }
            val dataSource = ProgressiveMediaSource(
                mediaItem,
                factory,
                extractorFactory,
                drmSessionManager,
                loadErrorHandlingPolicy,
                1048576
            )

            // Replaces the player's playlist with the single media source
            val exoPlayer = player!!
            // Checks that the call comes from the player's application thread, so showMedia has to
            // be called from the main thread where the player was built.
            exoPlayer.verifyApplicationThread()
            val mediaSources = Collections.singletonList(dataSource)
            val playerImpl = exoPlayer.player
            // Counts the operation that the message to the internal player below stands for, until
            // the playback thread acknowledges it.
            playerImpl.pendingOperationAcks++
            if (!playerImpl.mediaSourceHolderSnapshots.isEmpty()) {
                playerImpl.k0(playerImpl.mediaSourceHolderSnapshots.size)
            }
            // Each new source gets a holder, plus a snapshot of its uid and timeline at the same
            // index, so the snapshots on this thread mirror the holders sent to the playback
            // thread.
            val holders = ArrayList<MediaSourceList.MediaSourceHolder>()
            for (index in mediaSources.indices) {
                val holder = MediaSourceList.MediaSourceHolder(mediaSources[index], playerImpl.useLazyPreparation)
                holders.add(holder)
                playerImpl.mediaSourceHolderSnapshots.add(
                    index,
                    ExoPlayerImpl.MediaSourceHolderSnapshot(holder.uid, holder.mediaSource.timeline)
                )
            }
            playerImpl.shuffleOrder = playerImpl.shuffleOrder.f(holders.size)
            // The timeline is built here from the snapshots, so getters on this thread see the new
            // playlist before the playback thread processes the message.
            val timeline = PlaylistTimeline(playerImpl.mediaSourceHolderSnapshots, playerImpl.shuffleOrder)
            if (!timeline.isEmpty() && -1 >= timeline.windowCount) {
                throw IllegalSeekPositionException()
            }
            // With shuffle off, a one-item timeline gives window 0; an empty timeline would give
            // C.INDEX_UNSET, which is -1.
            val startWindowIndex = timeline.getFirstWindowIndex(playerImpl.shuffleModeEnabled)
            val playbackInfo = playerImpl.maskTimelineAndPosition(
                playerImpl.playbackInfo,
                timeline,
                playerImpl.getPeriodPositionOrMaskWindowPosition(timeline, startWindowIndex, C.TIME_UNSET)
            )
            val playbackState = playbackInfo.playbackState
            // Player states are 1 idle, 2 buffering and 4 ended. A newly built player is idle, so
            // it takes the else branch and keeps 1. A player that is already past idle with window
            // 0 of 1 gets 2, and an index past the end would get 4.
            var maskingPlaybackState = 2
            if (startWindowIndex != -1 && playbackState != 1) {
                if (timeline.isEmpty() || startWindowIndex >= timeline.windowCount) {
                    maskingPlaybackState = 4
                }
            } else {
                maskingPlaybackState = playbackState
            }
            val newPlaybackInfo = playbackInfo.copyWithPlaybackState(maskingPlaybackState)
            val internalPlayer = playerImpl.internalPlayer
            // C.msToUs passes TIME_UNSET through unchanged, so the playback thread starts at the
            // window's default position; the saved position comes from the seek after prepare.
            val startPositionUs = C.msToUs(C.TIME_UNSET)
            // Hands the holders, shuffle order and start index to the playback thread's handler,
            // which applies them asynchronously.
            internalPlayer.handler.obtainMessage(
                17,
                ExoPlayerImplInternal.MediaSourceListUpdateMessage(
                    holders,
                    playerImpl.shuffleOrder,
                    startWindowIndex,
                    startPositionUs
                )
            ).sendToTarget()
            // Publishes the masked playback info to listeners right away, before the playback
            // thread has applied the new source list.
            playerImpl.updatePlaybackInfo(
                newPlaybackInfo,
                0,
                1,
                false,
                playerImpl.playbackInfo.periodId.periodUid != newPlaybackInfo.periodId.periodUid &&
                        !playerImpl.playbackInfo.timeline.isEmpty(),
                4,
                playerImpl.getCurrentPositionUsInternal(newPlaybackInfo),
                -1
            )
            // prepare has to follow setting the source. The seek then moves the current window to
            // playbackPosition, which is 0 on first play.
            exoPlayer.prepare()
            player!!.seekTo(playbackPosition)
        } else {
            // Images are loaded from the same path as a bitmap; Glide decodes off the main thread
            // and calls onResourceReady on it.
            imageView.visibility = View.VISIBLE
            playerView.visibility = View.GONE
            val request: RequestBuilder<Bitmap> = Glide.with(this).asBitmap()
                .load(this.videoPath)
            request.into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // A 1080x1080 image on a 360x760 dp screen is 360 dp tall, which leaves 400;
                    // 400 - 110 = 290, which is above 200, so a large native ad is used in either
                    // SDK branch.
                    if (!adsRemoved) {
                        val screenHeightDp =
                            (resources.displayMetrics.heightPixels / adContainer.context.resources.displayMetrics.density).toInt()
                        val screenWidthDp =
                            (resources.displayMetrics.widthPixels / adContainer.context.resources.displayMetrics.density).toInt()
                        val imageHeightDp =
                            (resource.height.toFloat() / resource.width * screenWidthDp).toInt()
                        val freeHeightDp = screenHeightDp - imageHeightDp
                        showAdForHeight(freeHeightDp - 110)
                    }
                    imageView.setImageBitmap(resource)
                    imageView.buildDrawingCache()
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
        }
    }

    /**
     * i is the free height in dp. At 106 and up it gets a native ad or an MREC, from 50 to 105 a
     * banner, and below 50 the container is emptied and hidden. For example, i = 150 with
     * adSdkType 2 is not above 200, so it gets a 150 dp MREC.
     */
    fun showAdForHeight(i: Int) {
        if (i >= 106) {
            if (adSdkType == 1L) {
                val nativeAdManager =
                    NativeAdManager.instance
                // A native ad is requested only when none is cached; the layout is picked whether
                // or not one is cached.
                if (nativeAdManager.getValidNativeAd() == null) {
                    nativeAdManager.loadNativeAd(applicationContext)
                }
                val adsContainer: AdContainer
                // Above 200 dp the full ads_unified layout is used; from 106 to 200 the small
                // layout is used.
                adsContainer = if (i > 200) {
                    AdContainer(adContainer, R.layout.ads_unified)
                } else {
                    AdContainer(adContainer, R.layout.ads_unified_small)
                }
                // onReady branches on the remote config value "ads_after_check". With 1 it
                // switches to the banner. With 2 it loads a fresh native ad on an IO coroutine
                // once "adnative_interval" seconds have passed since lastLoadTime, and uses the
                // banner otherwise. Any other value leaves the container as it is.
                nativeAdManager.readyListener = object :
                    NativeAdManager.NativeAdReadyListener {
                    override fun onReady() {
                        val re = FirebaseRemoteConfig.getInstance().getLong("ads_after_check")
                        if (re == 1L) {
                            loadAdView()
                        }
                        if (re == 2L) {
                            // currentDate is in seconds, so this check only works if lastLoadTime
                            // and the remote interval are in seconds too.
                            val currentDate = System.currentTimeMillis() / 1000
                            val value: Long =
                                FirebaseRemoteConfig.getInstance().getLong("adnative_interval")
                            if (currentDate - nativeAdManager.lastLoadTime >= value) {
                                val context1: Context? =
                                    this@ActivityPlay.applicationContext
                                val container1: FrameLayout =
                                    adContainer
                                if (context1 != null) {
                                    CoroutineScope(Dispatchers.IO).launch(
                                        block = NativeAdLoadTask(context1, container1)
                                    )
                                }
                            } else {
                                loadAdView()
                            }
                        }
                    }
                }
                nativeAdManager.bindContainer(applicationContext, adsContainer)
            } else if (i > 200) {
                val context = applicationContext
                val layout = adContainer
                try {
                    NativeAdHelper.getInstance().renderAd(context, layout)
                    val nativeAdHelper = NativeAdHelper.getInstance()
                    nativeAdHelper.refreshListener = AppUtils.NativeAdHelperListener(
                        nativeAdHelper,
                        context,
                        layout
                    )
                    nativeAdHelper.renderAd(context, layout)
                } catch (e: Exception) {
                    // the ad is simply not shown
                }
            } else {
                val maxBannerLoader = MaxBannerLoader.instance
                val context = applicationContext
                // The ad view this screen showed before is replaced, so it is destroyed.
                maxAdView?.destroy()
                maxBannerLoader.adView = MaxAdView("YOUR_MAX_AD_UNIT_ID", MaxAdFormat.MREC, context)
                // The MREC is exactly i dp tall in pixels, about 450 px for 150 dp at density 3,
                // and it is pinned to the bottom of the container.
                val dpToPx = AppLovinSdkUtils.dpToPx(context, i)
                val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx)
                // setMargins takes pixels, so the 6 top margin is not scaled by density.
                params.setMargins(0, 6, 0, 0)
                params.gravity = Gravity.BOTTOM
                maxBannerLoader.adView.layoutParams = params
                maxBannerLoader.adView.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.color_text_gray
                    )
                )
                maxBannerLoader.adView.setListener(MaxBannerListener(maxBannerLoader))
                maxBannerLoader.loadAd()
                maxBannerLoader.loadAd()
                // Remembered so that the next MREC call and onDestroy can destroy it.
                maxAdView = maxBannerLoader.adView
                val group: ViewGroup = adContainer
                val maxBannerLoader1 = MaxBannerLoader.instance
                // The container is emptied so that only the new MREC remains in it.
                group.removeAllViews()
                group.addView(maxBannerLoader1.adView)
                adContainer.visibility = View.VISIBLE
            }
        } else if (i >= 50) {
            // From 50 to 105 dp, adSdkType 2 attaches the MAX banner from MaxBannerManager and any
            // other value falls back to the AdMob banner.
            if (adSdkType == 2L) {
                val maxBannerManager =
                    MaxBannerManager.instance
                maxAdView = maxBannerManager.createView(applicationContext)
                MaxBannerManager.instance.attachTo(adContainer)
                adContainer.visibility = View.VISIBLE
            } else {
                loadAdView()
            }
        } else {
            // Below 50 dp, including the negative values that come from media taller than the
            // screen, no ad is shown.
            adContainer.removeAllViews()
            adContainer.visibility = View.GONE
        }
    }

    /**
     * Reuses the shared BannerAdManager view: it loads the banner on first use and requests a new
     * ad after that, then moves the view into this screen's container.
     */
    fun loadAdView() {
        val bannerAdManager = BannerAdManager.instance
        val context = applicationContext
        if (bannerAdManager.adView == null) {
            bannerAdManager.loadBanner(context)
        } else {
            bannerAdManager.requestAd()
        }
        // Kept in adView so that onPause, onResume and onDestroy act on the same banner.
        adView = bannerAdManager.adView
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.BOTTOM
        adView?.layoutParams = params
        // A view can have only one parent and addView throws if it already has one, so the shared
        // banner is first detached from wherever it sits.
        if (adView?.parent != null) (adView?.parent as ViewGroup).removeView(
            adView
        )
        adContainer.removeAllViews()
        adContainer.addView(adView)
        adContainer.visibility = View.VISIBLE
    }

    /**
     * The player is not handled here; it is released earlier, in onStop from API 24 or in onPause
     * below that.
     */
    public override fun onDestroy() {
        if (maxAdView != null) maxAdView!!.destroy()
        if (adView != null) adView!!.destroy()
        super.onDestroy()
    }

    /**
     * A second call does nothing, because player is null once the first call finishes.
     */
    fun releasePlayer() {
        if (player != null) {
            // Position, window and play flag are read before teardown, so showMedia can rebuild at
            // the same point.
            playbackPosition = player!!.currentPosition
            currentWindow = player!!.currentWindowIndex
            playWhenReady = player!!.playWhenReady
            // Removing the listener lets the same object be added to the next player without
            // leaving it on the old one.
            if (playerListener != null) {
                player!!.listeners.remove(playerListener!!)
            }

            // Releases the player step by step
            val exoPlayer = player!!
            exoPlayer.verifyApplicationThread()
            // Below API 21, an audio track held to keep the session id is released and the field
            // cleared.
            if (Util.SDK_INT < 21) {
                val keepSessionIdAudioTrack = exoPlayer.keepSessionIdAudioTrack
                if (keepSessionIdAudioTrack != null) {
                    keepSessionIdAudioTrack.release()
                    exoPlayer.keepSessionIdAudioTrack = null
                }
            }
            exoPlayer.audioBecomingNoisyManager.a()
            val streamVolumeManager = exoPlayer.streamVolumeManager
            val receiver = streamVolumeManager.receiver
            // A RuntimeException from unregistering the volume receiver is caught, and the field
            // is cleared either way.
            if (receiver != null) {
                try {
                    streamVolumeManager.applicationContext.unregisterReceiver(receiver)
                } catch (e: RuntimeException) {
                    Log.a("Error unregistering stream volume receiver", e)
                }
                streamVolumeManager.receiver = null
            }
            // Wake and wifi locks stop being held, the focus manager is detached from the player
            // and audio focus is abandoned.
            exoPlayer.wakeLockManager.stayAwake = false
            exoPlayer.wifiLockManager.stayAwake = false
            val audioFocusManager = exoPlayer.audioFocusManager
            audioFocusManager.playerControl = null
            audioFocusManager.abandonAudioFocus()

            val playerImpl = exoPlayer.player
            val internalPlayer = playerImpl.internalPlayer
            // Under the internal player's lock, the playback thread is asked to release, and the
            // wait lasts up to releaseTimeoutMs. An internal player that was already released, or
            // whose thread is dead, counts as released.
            val released = synchronized(internalPlayer) {
                if (!internalPlayer.released && internalPlayer.internalPlaybackThread.isAlive) {
                    internalPlayer.handler.sendEmptyMessage(7)
                    internalPlayer.waitUninterruptibly({ internalPlayer.released }, internalPlayer.releaseTimeoutMs)
                    internalPlayer.released
                } else {
                    true
                }
            }
            // On a timeout, a PlaybackException with "Player release timed out" goes to the
            // listeners before they are released.
            if (!released) {
                playerImpl.listeners.sendEvent(11) { listener -> listener.t(PlaybackException("Player release timed out")) }
            }
            playerImpl.listeners.release()
            playerImpl.playbackInfoUpdateHandler.f()
            val implAnalyticsCollector = playerImpl.analyticsCollector
            if (implAnalyticsCollector != null) {
                playerImpl.bandwidthMeter.removeEventListener(implAnalyticsCollector)
            }
            // The stored info becomes idle (1), with the loading period set to the playing one,
            // the buffered position equal to the current position and zero buffered duration.
            val idlePlaybackInfo = playerImpl.playbackInfo.copyWithPlaybackState(1)
            playerImpl.playbackInfo = idlePlaybackInfo
            val playbackInfo = idlePlaybackInfo.copyWithLoadingMediaPeriodId(idlePlaybackInfo.periodId)
            playerImpl.playbackInfo = playbackInfo
            playbackInfo.bufferedPositionUs = playbackInfo.positionUs
            playerImpl.playbackInfo.totalBufferedDurationUs = 0L

            // The analytics collector records and sends a released event, then releases its own
            // listeners through a post to its handler.
            val analyticsCollector = exoPlayer.analyticsCollector
            val eventTime = analyticsCollector.generateCurrentPlayerMediaPeriodEventTime()
            analyticsCollector.eventTimes.put(1036, eventTime)
            analyticsCollector.sendEvent(eventTime, 1036) { listener -> listener.onPlayerReleased(eventTime) }
            val handler = analyticsCollector.handler
            Assertions.checkStateNotNull(handler)
            handler.post { analyticsCollector.listeners.release() }

            // Surface callbacks are removed, and a surface the player created for itself is
            // released.
            exoPlayer.removeSurfaceCallbacks()
            val ownedSurface = exoPlayer.ownedSurface
            if (ownedSurface != null) {
                ownedSurface.release()
                exoPlayer.ownedSurface = null
            }
            if (exoPlayer.isPriorityTaskManagerRegistered) {
                throw NullPointerException()
            }
            // Clearing player lets the next showMedia build a new one with the saved position.
            exoPlayer.currentCues = Collections.emptyList()
            player = null
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back -> {
                releasePlayer()
                finish()
            }
            R.id.iv_share -> {
                val shareIntent = Intent(Intent.ACTION_SEND)
                if (mediaType == 2) {
                    shareIntent.type = "image/*"
                    val uri =
                        if (Build.VERSION.SDK_INT >= 24) FileProvider.getUriForFile(
                            this,
                            applicationContext.packageName + ".provider",
                            File(videoPath!!)
                        ) else Uri.fromFile(File(videoPath!!))
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivitySafely(
                        this,
                        Intent.createChooser(shareIntent, "Share image using ...")
                    )
                } else {
                    // The video player is released before the share chooser opens. Playback then
                    // resumes through showMedia when the activity resumes or starts again.
                    releasePlayer()
                    shareIntent.type = "video/*"
                    val uri =
                        if (Build.VERSION.SDK_INT >= 24) FileProvider.getUriForFile(
                            this,
                            applicationContext.packageName + ".provider",
                            File(videoPath!!)
                        ) else Uri.fromFile(File(videoPath!!))
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivitySafely(
                        this,
                        Intent.createChooser(shareIntent, "Share video using ...")
                    )
                }
            }
            // Repost acts only when there is a path; a video's player is released first, as in the
            // share action.
            R.id.iv_repost -> {
                if (!TextUtils.isEmpty(
                        videoPath
                    )
                ) {
                    if (mediaType == 1) {
                        releasePlayer()
                    }
                    repost(videoPath!!)
                }
            }
        }
    }

    private fun repost(videoPath: String) {
        if (getPackageManager().getLaunchIntentForPackage("com.instagram.android") != null) {
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                setPackage("com.instagram.android")
            }
            val extension = AppUtils.getExtension(videoPath)
            try {
                shareIntent.putExtra(
                    Intent.EXTRA_STREAM,
                    AppUtils.getFileUri(this, videoPath)
                )
                // Only an extension equal to ".mp4" from AppUtils.getExtension is sent as video;
                // anything else goes out as image/jpeg.
                shareIntent.type = if (extension == ".mp4") "video/*" else "image/jpeg"
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivitySafely(this, shareIntent)
            } catch (e: Exception) {
            }
        } else {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.data = Uri.parse("market://details?id=com.instagram.android")
            startActivitySafely(this, intent)
        }
    }

    /**
     * Releases the player before finishing, the same as the back icon.
     */
    override fun onBackPressed() {
        releasePlayer()
        finish()
    }

    /**
     * These getters return the bound views and are used instead of the fields throughout the
     * class.
     */
    val adContainer: FrameLayout
        get() = mFlAds

    val imageView: ImageView
        get() = mImageView

    val playerView: PlayerView
        get() = mVideoView

    companion object {
        @JvmStatic
        fun startActivitySafely(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) return
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No app on the device handles the intent, so nothing opens.
            }
        }
    }
}
