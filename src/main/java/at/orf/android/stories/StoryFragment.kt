/*
 * Hosts a web view showing story pages, starting from an injected endpoint or from a non-empty
 * "url" argument. Every navigation is intercepted: mailto and tel links become SENDTO and DIAL
 * intents, orf.at hosts load in place, and other hosts go to startExternal. Each finished page
 * updates the Back and Next menu items from the web view history and injects the Didomi consent
 * script. The swipe-refresh indicator serves as the loading view, and pulling it reloads the page.
 * The menu items are assigned in onCreateOptionsMenu and read in onPageFinished, where exceptions
 * are caught.
 */
package at.orf.android.stories

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import at.orf.android.R
import at.orf.android.databinding.FragmentStoryBinding
import at.orf.android.util.startExternal
import at.orf.android.video.grantDrmPermission
import io.didomi.sdk.Didomi
import org.koin.android.ext.android.inject
import org.koin.core.qualifier.named

class StoryFragment : Fragment() {

    private var _binding: FragmentStoryBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; the !! throws outside that window.
     */
    private val binding get() = _binding!!
    /**
     * Resolved lazily by Koin from the definition named storyWebViewEndpoint and used as the
     * default start page.
     */
    val url: String by inject(named("storyWebViewEndpoint"))

    /**
     * Assigned in onCreateOptionsMenu; reading them earlier throws, which the try block in
     * onPageFinished catches.
     */
    lateinit var back: MenuItem
    lateinit var next: MenuItem

    /**
     * Read by loadUrl and overwritten on each intercepted navigation.
     */
    private var currentUrl: String? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentStoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentUrl = url
        // A missing or empty url argument keeps the injected endpoint, and any other value
        // replaces it.
        if (arguments?.getString("url")?.isNotEmpty() == true) {
            currentUrl = arguments?.getString("url")
        }
        // Needed so onCreateOptionsMenu is called and back and next get assigned.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpWebView()
        loadUrl()
        initSwipeRefresh()
    }

    private fun initSwipeRefresh() {
        binding.swipeRefresh.setOnRefreshListener {
            binding.webView.reload()
        }
    }

    private fun showLoadingView() {
        // Posted to the view's message queue, so the change runs after the current work on the
        // main thread.
        binding.swipeRefresh.post {
            binding.swipeRefresh.isRefreshing = true
        }
    }

    fun hideLoadingView() {
        // Skipped when the fragment is not resumed. The 300 ms delay keeps the indicator from
        // flickering on fast loads; a view destroyed in between is left alone.
        if(isResumed){
            binding.swipeRefresh.postDelayed({
                _binding?.swipeRefresh?.isRefreshing = false
            }, 300L)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebView() {
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.grantDrmPermission()
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                hideLoadingView()
                try {
                    // An alpha of 255 shows the icon at full opacity when that history direction
                    // exists, and 100 dims it when it does not.
                    if (view.canGoBack()) {
                        back.icon?.alpha = 255
                    } else {
                        back.icon?.alpha = 100
                    }

                    if (view.canGoForward()) {
                        next.icon?.alpha = 255
                    } else {
                        next.icon?.alpha = 100
                    }

                    back.isEnabled = view.canGoBack()
                    next.isEnabled = view.canGoForward()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    // The callback runs once the Didomi SDK is ready. It then sets German as the
                    // language and evaluates the SDK's script in the page, ignoring the result.
                    Didomi.getInstance().onReady {
                        Didomi.getInstance().updateSelectedLanguage("de")
                        view.evaluateJavascript(
                            Didomi.getInstance().getJavaScriptForWebView()
                        ) { }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Both overloads record the URL, show the indicator and route it through proceedUrl.
            // Returning true stops the web view from loading the URL itself.
            @Suppress("deprecation")
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                currentUrl = url
                showLoadingView()
                proceedUrl(url)
                return true
            }

            @RequiresApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                currentUrl = url
                showLoadingView()
                proceedUrl(url)
                return true
            }
        }
    }


    private fun proceedUrl(url: String) {
        hideLoadingView()
        val uri = Uri.parse(url)
        if (url.startsWith("mailto:")) {
            startExternal(Intent(Intent.ACTION_SENDTO, uri))
            return
        }
        if (url.startsWith("tel:")) {
            startExternal(Intent(Intent.ACTION_DIAL, uri))
            return
        }
        // Only ORF pages stay in the web view, everything else opens externally
        if (isOrfHost(uri.host)) {
            binding.webView.loadUrl(url)
        } else {
            startExternal(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    private fun isOrfHost(host: String?): Boolean {
        // For example, "News.ORF.at." becomes "news.orf.at", which ends with ".orf.at".
        // "evilorf.at" passes neither test, and a null host becomes an empty string and fails.
        val normalized = host.orEmpty().lowercase().trimEnd('.')
        return normalized == "orf.at" || normalized.endsWith(".orf.at")
    }

    private fun loadUrl() {
        showLoadingView()
        // With a null currentUrl, only the indicator is shown and nothing loads.
        currentUrl?.let {
            binding.webView.loadUrl(it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_web_view, menu)
        // Looked up after inflating so onPageFinished can dim or disable them.
        next = menu.findItem(R.id.action_next)
        back = menu.findItem(R.id.action_back)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            // Both branches consume the click even when there is no history in that direction.
            R.id.action_next -> {
                if (binding.webView.canGoForward()) {
                    showLoadingView()
                    binding.webView.goForward()
                }
                return true
            }
            R.id.action_back -> {
                if (binding.webView.canGoBack()) {
                    showLoadingView()
                    binding.webView.goBack()
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

}
