/*
 * Shows a video player page in a full-screen WebView, choosing the page from intent extras.
 * onCreate reads the extras into fields, sets up the WebView and the picture-in-picture button.
 * onStart then asks for an advertising ID. When the callback delivers it, loadUrl registers a
 * JavaScript bridge that exposes the ID as "orfonapp" and loads the address built by videoUrl.
 * Picture-in-picture starts from the button or when the user leaves the activity, on API 26 and
 * above.
 */
package at.orf.android.video

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.PictureInPictureParams
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible

import at.orf.android.databinding.ActivityVideoBinding
import at.orf.orfads.AdvertisingIdTask
import at.orf.orfads.AdvertisingIdTask.OnAdvertisingIdFinished
import at.orf.orfads.AdvertisingInfo

class VideoActivity : AppCompatActivity() {

    companion object {
        /**
         * Starts with no extras, so videoUrl falls back to the bare endpoint.
         */
        fun start(context: Context?) {
            context?.startActivity(Intent(context, VideoActivity::class.java))
        }

        /**
         * A null segmentId still adds the key, but getStringExtra reads it back as null, so the
         * later extras in videoUrl's order decide.
         */
        fun startWithSegment(context: Context?, segmentId: String? = null) {
            val intent = Intent(context, VideoActivity::class.java)
            intent.putExtra("segmentId", segmentId)
            context?.startActivity(intent)
        }

        fun startWithEpisode(context: Context?, episodeId: String? = null) {
            val intent = Intent(context, VideoActivity::class.java)
            intent.putExtra("episodeId", episodeId)
            context?.startActivity(intent)
        }

        fun startWithUrl(context: Context?, url: String? = null) {
            val intent = Intent(context, VideoActivity::class.java)
            intent.putExtra("url", url)
            context?.startActivity(intent)
        }
    }

    /**
     * Set in onCreate and used by every other method, so none of them may run before onCreate.
     */
    private lateinit var binding: ActivityVideoBinding

    private var segmentId: String? = null
    private var episodeId: String? = null
    private var params: String? = null
    private var vod: String? = null
    private var url: String? = null

    private val endpoint: String
        get() = "https://appfeeds.radio.example/RadioAppBackend/Content/Live/oe3livecam.html"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVideoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Keeps the screen from timing out while the video plays without touch input.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        segmentId = intent?.getStringExtra("segmentId")
        episodeId = intent?.getStringExtra("episodeId")
        // No starter in the companion sets params or vod, so they are only read if the launching
        // intent carries them.
        params = intent?.getStringExtra("params")
        vod = intent?.getStringExtra("vod")
        url = intent?.getStringExtra("url")

        initWebView()
        initPipClick()
        togglePipControlsIfSupported()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        // Each load goes to the network, and the page may start playback without a tap.
        binding.webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        binding.webView.settings.mediaPlaybackRequiresUserGesture = false
        binding.webView.setBackgroundColor(Color.BLACK)
        // Installs its own WebChromeClient, so a later webChromeClient assignment would replace
        // the DRM permission handling.
        binding.webView.grantDrmPermission()
        binding.webView.webViewClient = object : WebViewClient() {
            // This is the pre-N overload. Both overloads go to handleUri, so the page never
            // navigates inside the WebView.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return handleUri(Uri.parse(url))
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return handleUri(request.url)
            }
        }
    }

    private fun initPipClick() {
        binding.togglePip.setOnClickListener {
            enterPIP()
        }
    }

    private fun togglePipControlsIfSupported() {
        // pipSupported is true from API 26, where PictureInPictureParams exists.
        if (pipSupported) {
            binding.togglePip.isVisible = true
        } else {
            binding.togglePip.isVisible = false
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // The user leaving, for example with Home, moves playback into a picture-in-picture window
        // instead of stopping it.
        enterPIP()
    }

    private fun enterPIP() {
        if (pipSupported) {
            val height = binding.webView.height
            val width = binding.webView.width
            // The ratio follows the WebView's current size. For example, 1920 by 1080 pixels gives
            // 1920/1080, which is 16:9.
            val aspectRatio = Rational(width, height)
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(aspectRatio)
                .build()
            enterPictureInPictureMode(params)
        }
    }

    private val pipSupported: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            // INVISIBLE hides the button but keeps its layout space.
            binding.togglePip.visibility = View.INVISIBLE
        } else {
            binding.togglePip.visibility = View.VISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including a return from the background, so the ID is fetched again
        // and the page reloaded each time.
        getAdvertisingIdAndStartPlayer()
    }

    private fun getAdvertisingIdAndStartPlayer() {
        AdvertisingIdTask(this, object : OnAdvertisingIdFinished {
            override fun onAdvertisingIdFinished(advertisingInfo: AdvertisingInfo) {
                // The page is loaded only in this callback, so the bridge is registered before the
                // page's scripts run.
                loadUrl(advertisingInfo.advertId)
            }
        }).execute()
    }

    private fun loadUrl(advertId: String?) {
        // A registered interface is injected on the next page load, which is why it comes before
        // loadUrl.
        binding.webView.addJavascriptInterface(OrfOnJavaScriptInterface(advertId), "orfonapp")
        binding.webView.loadUrl(videoUrl)
    }

    private inner class OrfOnJavaScriptInterface(val advertId: String?) {
        @JavascriptInterface
        fun getAdvertisingId(): String? {
            return advertId
        }
    }

    // Every link clicked in the player page is handed to an external app; one that no app handles is ignored
    private fun handleUri(uri: Uri): Boolean {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
        // Returning true tells the WebView the navigation was handled, even when no app opened it,
        // so the player page stays loaded.
        return true
    }

    private val videoUrl: String
        get() =
            when {
                // The first non-null extra wins in this order. For example, segmentId "42" gives
                // endpoint plus "#/segment/42" even when episodeId is set, and vod "7" gives
                // endpoint plus "?vod#7".
                segmentId != null -> "$endpoint#/segment/$segmentId"
                episodeId != null -> "$endpoint#/episode/$episodeId"
                vod != null -> "$endpoint?vod#$vod"
                params != null -> "$endpoint#$params"
                // url replaces the endpoint entirely instead of adding a fragment to it.
                url != null -> url.toString()
                else -> endpoint
            }
}
