/*
 * Exercises push messaging end to end against StandIn.server, with the test acting as the
 * messaging service. newToken hands a token to MyFirebaseMessagingService and waits until the
 * TokenIdentifierRepository from Koin holds an identifier and the server has that token stored
 * under it. The tests then check four things: that a second token keeps the identifier, that topic
 * switches on the push screen subscribe on the server, that a received message raises a
 * notification whose tap routes through MainActivity, and how PushNavigationController maps each
 * category to a destination.
 */
package at.orf.android.push

import android.app.NotificationManager
import androidx.appcompat.widget.SwitchCompat
import androidx.test.platform.app.InstrumentationRegistry
import at.orf.android.MainActivity
import at.orf.android.R
import at.orf.android.push.repositories.TokenIdentifierRepository
import at.orf.android.push.services.MyFirebaseMessagingService
import at.orf.android.push.util.PushNavigationController
import at.orf.android.testing.AppDriver
import at.orf.android.testing.AppTest
import at.orf.android.testing.StandIn
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PushTest : AppTest() {
    /**
     * Getters, so each read goes to the current server and to the repository in the current Koin
     * context.
     */
    private val server get() = StandIn.server
    private val identifiers get() = GlobalContext.get().get<TokenIdentifierRepository>()

    /** The test acts as the messaging server: it hands the app's service a token. */
    private fun newToken(service: MyFirebaseMessagingService, token: String): String {
        service.onNewToken(token)
        // Waits, with 5000 as settle's bound, until an identifier exists and the server holds this
        // very token under it. The second clause is what makes a later token wait for its update,
        // because the identifier already exists by then.
        AppDriver.settle(5000) { identifiers.storeHasData() && server.token(identifiers.getTokenIdentifier()) == token }
        return identifiers.getTokenIdentifier()
    }

    /**
     * A newly built and created service on each call. The identifier lives in the repository, so
     * different service instances share it.
     */
    private fun service() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    @Test
    fun firstTokenRegistersAndALaterOneUpdatesTheKeptIdentifier() {
        val service = service()
        val identifier = newToken(service, "token-1")
        assertEquals("token-1", server.token(identifier))

        // The second token must reuse the first identifier and replace the stored token. The PUT
        // request carrying that identifier in its query shows that the update was sent for it.
        assertEquals(identifier, newToken(service, "token-2"))
        assertEquals("token-2", server.token(identifier))
        assertTrue(server.requests().any { it.startsWith("PUT /push/tokens?tokenIdentifier=$identifier") })
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun topicsSubscribeOpenGroupsAndLastMessagesRoute() {
        val app = AppDriver.launch()
        val identifier = newToken(service(), "token-j12")
        app.navigate(R.id.settings_dest)
        app.click(R.id.push)
        assertEquals("push_dest", app.destination)

        // Turning the switch on must subscribe topic "1" for this identifier. Leaving the screen
        // and reopening it must then show the switch still checked.
        switchOf(app, "Eilmeldungen").performClick()
        AppDriver.settle { server.subscriptions(identifier).contains("1") }
        assertEquals(listOf("1"), server.subscriptions(identifier))
        app.back()
        app.click(R.id.push)
        assertTrue(switchOf(app, "Eilmeldungen").isChecked)

        // Tapping a group opens its subtopics, and all three places must be among the visible
        // texts.
        app.clickText("Wetter")
        assertTrue(app.texts().containsAll(listOf("Innsbruck", "Schwaz", "Lienz")))
        app.back()

        // The stored message text must be listed. Tapping its title routes to the story screen
        // with a URL built from the server's base URL.
        app.clickText(app.activity.getString(R.string.push_last_messages))
        assertEquals("last_push_message_desc", app.destination)
        assertTrue(app.texts().contains("Die A13 ist heute Nacht gesperrt."))
        app.clickText("Sperre auf der Brennerautobahn")
        assertEquals("stories_dest", app.destination)
        assertEquals(server.baseUrl() + "feeds/story/2", app.navController.currentBackStackEntry?.arguments?.getString("url"))
    }

    private fun switchOf(app: AppDriver, topic: String): SwitchCompat {
        // The name view's grandparent is taken as the row, so this lookup depends on that nesting
        // depth in the topic row layout.
        val row = app.views().first { it.id == R.id.name && (it as android.widget.TextView).text == topic }.parent.parent
        return app.views(row as android.view.View).first { it.id == R.id.subscribe } as SwitchCompat
    }

    @Test
    fun receivedMessageNotifiesAndItsTapOpensTheCategorysScreen() {
        val app = AppDriver.launch()
        // The gcm.n.* entries give the message a notification title and body, and category is the
        // data the app routes on.
        val message = RemoteMessage.Builder("sender@fcm.googleapis.com")
            .addData("gcm.n.e", "1")
            .addData("gcm.n.title", "Südtirol kompakt")
            .addData("gcm.n.body", "Die Nachrichten aus Südtirol")
            .addData("category", "kompakt_suedtirol")
            .build()
        service().onMessageReceived(message)

        // single(): the message must raise exactly one notification, and it must be on the news
        // channel.
        val notification = shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.activity.getString(R.string.channel_news), notification.channelId)
        // Under Robolectric, sending the content intent records the activity start without
        // performing it, so the started intent is fetched and delivered by hand.
        notification.contentIntent.send()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        // MainActivity is singleTop: the platform hands the tap to the running activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.activity, intent)
        AppDriver.settle()
        assertEquals("video_news_dest", app.destination)
        // The category's area must reach the destination as the area argument.
        assertEquals(app.activity.getString(R.string.area_suedtirol), app.navController.currentBackStackEntry?.arguments?.getString("area"))
    }

    @Test
    fun categoriesRouteToTheirScreens() {
        val app = AppDriver.launch()
        // The router is built on the running activity and nav controller, so routing is tested
        // without any message.
        val router = PushNavigationController(app.activity, app.navController)

        router.navigate("kompakt", null)
        assertEquals("video_news_dest", app.destination)
        assertEquals(null, app.navController.currentBackStackEntry?.arguments?.getString("area"))
        router.navigate("breakingNews", "https://story.example/1")
        assertEquals("stories_dest", app.destination)
        assertEquals("https://story.example/1", app.navController.currentBackStackEntry?.arguments?.getString("url"))
        // An unknown category and a null one both fall back to the last-messages screen.
        router.navigate("General", null)
        assertEquals("last_push_message_desc", app.destination)
        router.navigate(null, null)
        assertEquals("last_push_message_desc", app.destination)
    }
}
