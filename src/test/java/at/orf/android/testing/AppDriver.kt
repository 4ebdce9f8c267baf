package at.orf.android.testing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.preference.PreferenceManager
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.player.MediaServiceInTest
import at.orf.android.splash.SplashActivity
import org.junit.After
import org.junit.Before
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import java.io.File
import java.time.Duration

/** The stand-in server of this test JVM, started on first use. */
object StandIn {
    /**
     * Lazy, so the server starts once per JVM, on first use, and every test in that JVM shares the
     * same instance.
     */
    val server: StandInServer by lazy { StandInServer.start() }

    /** Writes the endpoint settings before the app's main looper first runs (Koin's singles read them lazily). */
    fun pointAppAtServer() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        val editor = prefs.edit()
        server.preferenceSettings().forEach { (key, url) -> editor.putString(key, url) }
        // commit, not apply: it returns only once the write is done, so the settings are stored
        // before any activity is built.
        editor.commit()
    }
}

/** Base of the app's tests: the app talks to the stand-in server; its media services end and Koin stops after each test. */
abstract class AppTest {
    /**
     * Robolectric gives each test a fresh application and fresh preferences, so the endpoints are
     * written again before every test.
     */
    @Before
    fun pointAtStandIn() = StandIn.pointAppAtServer()

    @After
    fun stopApp() {
        MediaServiceInTest.destroyAll()
        // Koin's global context outlives the test's application; stopping it lets the next test
        // start Koin again.
        stopKoin()
    }
}

/** Drives the app as a user does: launcher start, taps, navigation, and time passing. */
class AppDriver private constructor(val activity: MainActivity) {

    val navController: NavController get() = activity.findNavController(R.id.my_nav_host_fragment)

    /**
     * The resource entry name of the current destination, such as "traffic_list_dest"; "none"
     * while the graph has no current destination.
     */
    val destination: String
        get() = navController.currentDestination?.let { activity.resources.getResourceEntryName(it.id) } ?: "none"

    fun navigate(destinationId: Int, args: Bundle? = null) {
        navController.navigate(destinationId, args)
        // Fragment transactions and the loads they start run on the main looper, so it is run
        // until they are done.
        settle()
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
    }

    /** Clicks the first shown view with this id, or its first clickable parent. */
    fun click(id: Int) = clickOn(views().first { it.id == id && it.isShown })

    /** Clicks the shown view whose text is this, or its first clickable parent. */
    fun clickText(text: String) = clickOn(views().first { it is TextView && it.isShown && it.text.toString() == text })

    private fun clickOn(shown: View) {
        var view: View? = shown
        // The shown view itself counts if it is clickable; otherwise this climbs towards the root.
        while (view != null && !view.isClickable) view = view.parent as? View
        // Throws if neither the view nor any ancestor is clickable. The first() callers throw too
        // when no shown view matches.
        view!!.performClick()
        settle()
    }

    fun texts(): List<String> = views().filter { it is TextView && it.isShown && it.text.isNotBlank() }
        .map { (it as TextView).text.toString() }

    /**
     * Depth-first, with each parent before its children and children in index order. Hidden views
     * are included; callers filter on isShown.
     */
    fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    fun screenshot(file: File) {
        val root = activity.window.decorView
        // The bitmap takes the view's current size; createBitmap throws if the width or height is
        // 0, as before the first layout.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /** SplashActivity as the launcher starts it; its page finishes loading, and MainActivity follows 3 s later. */
        fun launch(): AppDriver {
            MediaServiceInTest.bind()
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            val webView = splash.findViewById<WebView>(R.id.webView)
            // Robolectric's WebView loads nothing, so the page's end is reported by hand, with the
            // URL the splash last loaded.
            shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
            // Moves the virtual clock on by 3 s, so the start the splash schedules after the page
            // ends comes due and runs.
            advance(3000)
            // Robolectric only records the intent the splash started; MainActivity is built here
            // from that intent.
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity)
                .setup().get()
            return AppDriver(main).also { settle() }
        }

        /** Lets the virtual clock run on by this many milliseconds. */
        fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

        /** Runs the main looper while background work (HTTP calls, the media service) ends, or until done() holds. */
        fun settle(realMillis: Long = 1500, done: () -> Boolean = { false }) {
            // Real time, not virtual: idle() runs only tasks already due, so background threads
            // need wall-clock time to finish. Without done this always waits the full span; on
            // timeout it returns without failing.
            val end = System.currentTimeMillis() + realMillis
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                Thread.sleep(20)
            }
        }
    }
}
