/*
 * Hosts the consent screens and, on a fresh start, goes straight to MainActivity when the saved
 * consent is still valid. onCreate shows the overview fragment and checks the stored settings. The
 * hosted fragments and the options menu call startMainActivity, which forwards the category and
 * url extras and then finishes this activity.
 */
package at.orf.android.gdpr

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import at.orf.android.MainActivity
import at.orf.android.R
import org.joda.time.DateTime
import org.koin.android.ext.android.getKoinScope

class GdprActivity : AppCompatActivity() {
    private val gdprRepository by lazy { getKoinScope().get<GdprRepository>() }
    private var isFreshAppStart = true
    private var gdprCookies: GdprCookies? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gdpr)

        // On recreation the fragment manager restores the current screen, so the overview is added
        // only on the first creation.
        if (savedInstanceState == null) {
            GdprNavigationController(this).navigateToOverview()
        }

        // A missing extra counts as a fresh start.
        isFreshAppStart = intent.getBooleanExtra("fresh-app-start", true)

        val settings = gdprRepository.getSettings()
        // Saved consent is reused only when data exists, social is not set to once-only and a save
        // date is known. It lasts 180 days without marketing cookies and 18 months with them. For
        // example, if consent was saved 200 days ago with marketing off, the first check fails and
        // the screen stays; with marketing on, the second check passes.
        if (isFreshAppStart && gdprRepository.hasData() && settings.social != GdprSettings.SOCIAL_ONLY_ONCE && settings.savedAt != null) {
            if (settings.marketingCookies || settings.savedAt?.plusDays(180)?.isBefore(DateTime()) == false) {

                if (!settings.marketingCookies || settings.savedAt?.plusMonths(18)?.isBefore(DateTime()) == false) {

                    startMainActivity()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (gdprRepository.hasSaveData()) {
            menuInflater.inflate(R.menu.menu_gdpr, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.done) {
            // On either overview screen, done leaves for MainActivity; on deeper screens it steps
            // back one screen.
            if (supportFragmentManager.findFragmentById(R.id.container) is GdprOverviewFragment || supportFragmentManager.findFragmentById(R.id.container) is GdprCookiesOverviewFragment) {
                startMainActivity()
            } else {
                onBackPressed()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun startMainActivity() {
        val mainIntent = Intent(this, MainActivity::class.java)
        val category = intent.getStringExtra("category")
        if (category != null) {
            mainIntent.putExtra("category", category)
        }
        val url = intent.getStringExtra("url")
        if (url != null) {
            mainIntent.putExtra("url", url)
        }
        // Outside a fresh start no new MainActivity is launched, and finishing alone closes the
        // consent screens.
        if (isFreshAppStart) {
            startActivity(mainIntent)
        }
        finish()
    }
}
