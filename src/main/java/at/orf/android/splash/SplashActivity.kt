/*
 * Shows a bundled HTML animation in a transparent web view as a splash screen, then opens
 * MainActivity and finishes itself. onCreate hides the action bar, inflates the binding, installs
 * the WebViewClient and only then loads the asset, so the client is in place before the page can
 * finish. When the page finishes, a coroutine waits three seconds before switching screens.
 */
package at.orf.android.splash

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import at.orf.android.MainActivity
import at.orf.android.databinding.ActivitySplashBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding

    private fun hideToolbar() {
        window.requestFeature(Window.FEATURE_ACTION_BAR)
        supportActionBar?.hide()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideToolbar()
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupWebView()
        loadUrl()
    }

    private fun setupWebView() {
        // A transparent background lets the layout behind the web view show through around the
        // animation's own content.
        binding.webView.setBackgroundColor(Color.TRANSPARENT)
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Keep the splash animation visible for a while before opening the main screen
                lifecycleScope.launch(Dispatchers.Main) {
                    delay(3000)
                    loadMain()
                }
            }
        }
    }

    private fun loadUrl() {
        binding.webView.loadUrl("file:///android_asset/animation.html")
    }

    fun loadMain(){
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the splash from the back stack, so Back from the main screen does not
        // return here.
        finish()
    }
}
