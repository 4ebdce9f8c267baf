package at.orf.android

import android.app.NotificationManager
import android.widget.EditText
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * README's start command: starts the app in Robolectric as the launcher would and runs the steps of -Dapp.steps
 * (separated by ';'): nav:<destination id>, tap:<view id>, text:<shown text>, type:<view id>=<text>,
 * wait:<virtual ms>, back, shot:<name>. After each step it prints the destination and the texts on screen;
 * the screenshots land in target/screens/; posted notifications are printed too.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp : AppTest() {

    @Test
    fun start() {
        val app = AppDriver.launch()
        show(app, "start")
        val steps = System.getProperty("app.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "nav" -> app.navigate(id("id", arg))
                "tap" -> app.click(id("id", arg))
                "text" -> app.clickText(arg)
                "type" -> arg.split('=', limit = 2).let { (view, text) ->
                    app.activity.findViewById<EditText>(id("id", view)).setText(text)
                    AppDriver.settle()
                }
                "wait" -> { AppDriver.advance(arg.toLong()); AppDriver.settle() }
                "back" -> { app.activity.onBackPressedDispatcher.onBackPressed(); AppDriver.settle() }
                "shot" -> app.screenshot(File("target/screens/$arg.png"))
            }
            show(app, step)
        }
        app.screenshot(File("target/screens/last.png"))
    }

    private fun id(type: String, name: String) =
        RuntimeEnvironment.getApplication().resources.getIdentifier(name, type, "at.orf.android")

    private fun show(app: AppDriver, step: String) {
        println("== $step -> destination ${app.destination}")
        app.texts().forEach { println("   | $it") }
        shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications
            .forEach { println("   notification: ${it.extras.getCharSequence("android.title")} / ${it.extras.getCharSequence("android.text")}") }
    }
}
