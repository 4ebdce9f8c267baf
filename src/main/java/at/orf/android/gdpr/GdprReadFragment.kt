/*
 * Shows a web page in a WebView, using a swipe-to-refresh spinner as its loading indicator. The
 * page comes from the KEY_URL argument when one is given, and otherwise from a built-in default.
 * Links tapped in the page load in the same view and update currentUrl. The spinner turns on when
 * a load starts and turns off shortly after a page finishes.
 */
package at.orf.android.gdpr

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import at.orf.android.databinding.FragmentGdprReadBinding

class GdprReadFragment : Fragment() {

    private var _binding: FragmentGdprReadBinding? = null
    // This property is only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!

    /**
     * Fallback page, replaced in onCreate when the arguments carry a URL.
     */
    private var currentUrl: String = "https://publisher.example/m/stories/datenschutz"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentGdprReadBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // onCreate runs before onViewCreated, so an overriding URL is set before loadUrl reads it;
        // a null argument keeps the default.
        arguments?.let { bundle ->
            bundle.getString(KEY_URL)?.let { currentUrl = it }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpWebView()
        setOnRefreshListener()
        loadUrl()
    }

    private fun setUpWebView() {
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                hideLoadingView()
            }

            // Returning true after loading the URL here keeps navigation inside this WebView.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                currentUrl = url
                showLoadingView()
                view.loadUrl(url)
                return true
            }
        }
    }

    private fun loadUrl() {
        showLoadingView()
        binding.webView.loadUrl(currentUrl)
    }

    private fun setOnRefreshListener() {
        binding.swipeRefreshLayout.setOnRefreshListener {
            // The swipe gesture shows the spinner itself, and onPageFinished clears it after the
            // reload.
            binding.webView.reload()
        }
    }

    private fun showLoadingView() {
        binding.swipeRefreshLayout.post {
            binding.swipeRefreshLayout.isRefreshing = true
        }
    }

    fun hideLoadingView() {
        // Skipped when the fragment is not resumed. The delayed block reads _binding with safe
        // calls because the view may be destroyed during the 300 ms delay.
        if (isResumed)
            binding.swipeRefreshLayout.postDelayed({
                _binding?.swipeRefreshLayout?.isRefreshing = false
            }, 300L)
    }

    companion object {

        const val KEY_URL = "KEY_URL"

        fun create(url: String?): GdprReadFragment {
            val fragment = GdprReadFragment()
            val bundle = Bundle()
            bundle.putString(KEY_URL, url)
            fragment.arguments = bundle
            return fragment
        }
    }
}
