/*
 * Shows a URL in a WebView with pull-to-refresh and back/forward menu items. The URL is read from
 * the arguments in onCreate and loaded once the view exists. Each later link goes through
 * proceedUrl, which hands mailto and tel links to other apps and loads the rest in the same
 * WebView. The refresh spinner is shown before each load or history step and hidden when a page
 * finishes, which also updates the back and forward items.
 */
package at.orf.android.webview

import android.annotation.SuppressLint
import android.annotation.TargetApi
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
import androidx.fragment.app.Fragment
import at.orf.android.R
import at.orf.android.databinding.FragmentWebViewBinding
import at.orf.android.util.startExternal

class WebViewFragment  : Fragment() {

    companion object {
        private const val ARG_URL = "url"

        /**
         * Puts the URL under the key "url" in a new arguments bundle; onCreate reads the arguments
         * back through WebViewFragmentArgs.
         */
        fun create(url: String): Fragment {
            val fragment = WebViewFragment()
            val b = Bundle()
            b.putString(ARG_URL, url)
            fragment.arguments = b
            return fragment
        }
    }


    private var _binding:FragmentWebViewBinding? = null
    /**
     * Non-null view binding, valid only between onCreateView and onDestroyView; reading it outside
     * that window throws.
     */
    private val binding get() = _binding!!

    /**
     * myUrl is the address from the arguments; currentUrl starts equal to it and is replaced with
     * each URL the page navigates to.
     */
    private var myUrl: String? = null
    private var title: String? = null
    private var currentUrl: String? = null

    /**
     * Assigned in onCreateOptionsMenu; onPageFinished touches them inside a try, so a page that
     * finishes before the menu exists only prints the uninitialized-property exception.
     */
    lateinit var next: MenuItem
    lateinit var back: MenuItem

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentWebViewBinding.inflate(
            inflater,
            container,
            false
        )
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val args = WebViewFragmentArgs.fromBundle(it)
            myUrl = args.url
            title = args.title
            currentUrl = myUrl
            // The options menu is requested only when arguments exist, so without arguments the
            // next and back items are never assigned.
            setHasOptionsMenu(true)
        }
    }

    private fun setOnRefreshListener() {
        binding.swipeRefresh.setOnRefreshListener {
            binding.webView.reload()
        }
    }

    private fun showLoadingView() {
        binding.swipeRefresh.post {
            binding.swipeRefresh.isRefreshing = true
        }
    }

    fun hideLoadingView() {
        if(isResumed) {
            // The 300 ms delay keeps the spinner visible briefly; the isResumed check skips
            // posting once the fragment is paused, and a view destroyed in between is left alone.
            binding.swipeRefresh.postDelayed({
                _binding?.swipeRefresh?.isRefreshing = false
            }, 300)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpWebView()

        loadUrl()
        setOnRefreshListener()
    }

    private fun setUpWebView() {
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.webViewClient = object : WebViewClient(){
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                hideLoadingView()
                // Alpha 255 is full opacity and 100 dims the icon, so each arrow looks and acts
                // disabled while the WebView has no history in that direction.
                try {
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
            }
            // Returns true after handing the URL to proceedUrl, so the WebView never navigates by
            // itself; the request overload below does the same for API 24 and up.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String,
            ): Boolean {
                currentUrl = url
                showLoadingView()
                proceedUrl(url)
                return true
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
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
        val uri = Uri.parse(url)

        // mailto and tel links are passed to the mail and dialer apps and never loaded in the
        // page; they are ignored if no app handles them.
        if(url.startsWith("mailto:")) {
            val emailIntent = Intent(Intent.ACTION_SENDTO, uri)
            startExternal(emailIntent)
            return
        }

        if(url.startsWith("tel:")) {
            val intent = Intent(Intent.ACTION_DIAL, uri)
            startExternal(intent)
            return
        }
        // Every other scheme, http and https included, is loaded into this WebView.
        binding.webView.loadUrl(url)
    }

    /**
     * Loads myUrl rather than currentUrl, so a recreated view starts from the initial address; the
     * null check passes whenever myUrl is non-null, since both start equal.
     */
    private fun loadUrl() {
        showLoadingView()
        if (currentUrl != null) {
            binding.webView.loadUrl(myUrl!!)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_web_view, menu)
        next = menu.findItem(R.id.action_next)
        back = menu.findItem(R.id.action_back)
        super.onCreateOptionsMenu(menu, inflater)
    }

    @Deprecated("Deprecated in Java")
    @SuppressLint("NonConstantResourceId")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both items return true even with no history in that direction, consuming the click
        // without navigating or showing the spinner.
        return when (item.itemId) {
            R.id.action_next -> {
                if (binding.webView.canGoForward()) {
                    showLoadingView()
                    binding.webView.goForward()
                }
                true
            }
            R.id.action_back -> {
                if (binding.webView.canGoBack()) {
                    showLoadingView()
                    binding.webView.goBack()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
