/*
 * Drives the app from the command line. It launches the app, reads a list of steps from a system
 * property and carries out each one through AppDriver or through the messaging service, printing
 * the screen after every step. Token and push steps go straight to a newly created service
 * instance. opennote sends the newest notification's intent into the running activity.
 */
package at.orf.android

import android.app.NotificationManager
import android.widget.EditText
import androidx.test.platform.app.InstrumentationRegistry
import at.orf.android.push.repositories.TokenIdentifierRepository
import at.orf.android.push.services.MyFirebaseMessagingService
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * README's start command: starts the app in Robolectric as the launcher would and runs the steps of -Dapp.steps
 * (separated by ';'): nav:<destination id>, tap:<view id>, text:<shown text>, type:<view id>=<text>,
 * wait:<virtual ms>, back, shot:<name>, and as the messaging server: token:<token>, push:<key>=<value>,... (the
 * message's data), opennote (taps the newest notification). After each step it prints the destination and the texts on screen;
 * the screenshots land in target/screens/; the latest toast and posted notifications are printed too.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp : AppTest() {

    @Test
    fun start() {
        val app = AppDriver.launch()
        show(app, "start")
        // A missing property gives no steps, so only the start screen and the final screenshot are
        // produced. Blank entries between separators are dropped.
        val steps = System.getProperty("app.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            // Splits at the first colon only, so an argument may itself hold colons:
            // "type:edt=a:b" gives verb type and argument "edt=a:b". A step without a colon, such
            // as back, gets an empty argument.
            val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            // An unknown verb does nothing, but its screen is still printed.
            when (verb) {
                "nav" -> app.navigate(id("id", arg))
                "tap" -> app.click(id("id", arg))
                "text" -> app.clickText(arg)
                "type" -> arg.split('=', limit = 2).let { (view, text) ->
                    app.activity.findViewById<EditText>(id("id", view)).setText(text)
                    AppDriver.settle()
                }
                "wait" -> { AppDriver.advance(arg.toLong()); AppDriver.settle() }
                "back" -> app.back()
                "shot" -> app.screenshot(File("target/screens/$arg.png"))
                "token" -> {
                    messaging().onNewToken(arg)
                    // Settles until the repository reports stored data, and only then reads the
                    // identifier.
                    AppDriver.settle { GlobalContext.get().get<TokenIdentifierRepository>().storeHasData() }
                    println("   token identifier: ${GlobalContext.get().get<TokenIdentifierRepository>().getTokenIdentifier()}")
                }
                "push" -> {
                    // "gcm.n.e"="1" goes in first, then each key=value pair of the step. A pair
                    // without '=' throws when it is split into key and value.
                    val message = RemoteMessage.Builder("sender@fcm.googleapis.com").addData("gcm.n.e", "1")
                    arg.split(',').map { it.split('=', limit = 2) }.forEach { (key, value) -> message.addData(key, value) }
                    messaging().onMessageReceived(message.build())
                    AppDriver.settle()
                }
                "opennote" -> {
                    // Sending the content intent records the started activity on the application
                    // shadow. That intent is then delivered to the running activity through
                    // onNewIntent instead of starting a second one.
                    notifications(app).last().contentIntent.send()
                    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.activity, intent)
                    AppDriver.settle()
                }
            }
            show(app, step)
        }
        app.screenshot(File("target/screens/last.png"))
    }

    /**
     * Each call builds and creates a new service instance.
     */
    private fun messaging() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    private fun notifications(app: AppDriver) = shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Looks names up in the app's package; an unknown name gives 0.
     */
    private fun id(type: String, name: String) =
        RuntimeEnvironment.getApplication().resources.getIdentifier(name, type, "at.orf.android")

    /**
     * Prints the latest toast, so the same toast keeps showing after later steps until a newer one
     * appears.
     */
    private fun show(app: AppDriver, step: String) {
        println("== $step -> destination ${app.destination}")
        app.texts().forEach { println("   | $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("   toast: $it") }
        notifications(app).forEach { println("   notification: ${it.extras.getCharSequence("android.title")} / ${it.extras.getCharSequence("android.text")}") }
    }
}
