package at.orf.android.player

import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionControllerCallback
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Bundle
import android.os.Process
import androidx.media.MediaBrowserServiceCompat
import at.orf.android.service.media.MusicService
import at.orf.android.testing.AppDriver
import at.orf.android.testing.StandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSessionManager
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * MusicService as Android runs it for the app: the app's MediaBrowserCompat binds to it, and its media session is
 * reached through the system's session service. Robolectric leaves both out (bindService hands over no binder, the
 * session service is an empty proxy and MediaController a fake), so bind() gives the browser the service's binder,
 * and the two shadows (robolectric.properties registers them) join sessions and controllers in-process.
 */
object MediaServiceInTest {
    /** The controls and commands that reached a session, as (name, arguments after the package name). */
    val calls = CopyOnWriteArrayList<Pair<String, List<Any?>>>()

    /** The commands sent to a session since the index in calls, as (command, extras). */
    fun commandsSince(index: Int) = calls.drop(index).filter { it.first == "sendCommand" }.map { it.second[0] as String to it.second[1] as Bundle? }

    /** Lets the clock run (ExoPlayer's threads wait on it) until done() holds, for at most 30 virtual seconds. */
    fun runUntil(done: () -> Boolean) {
        // After 300 rounds it returns without failing, so each caller asserts the outcome itself.
        repeat(300) {
            if (done()) return
            AppDriver.advance(100)
            Thread.sleep(10)
        }
    }

    /** Requests for the config's live stream (HLS slot) or its shoutcast stream, by Play Services (PlayerRulesTest), with the user id. */
    fun liveStreamRequests() = StandIn.server.requests().filter { it.startsWith("GET /audio/live.wav?userid=") || it.startsWith("GET /audio/shoutcast.wav?userid=") }

    fun bind(): ServiceController<MusicService> {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, MusicService::class.java)
        // The browser service action is set so the binder is registered for the same kind of
        // intent MediaBrowserCompat binds with.
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)
        val service = Robolectric.buildService(MusicService::class.java, intent).create()
        // bindService calls for this intent now get the service's own onBind binder instead of
        // none.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.get().onBind(intent))
        // Kept so destroyAll can end it after the test.
        return service.also { bound.add(it) }
    }

    private val bound = mutableListOf<ServiceController<MusicService>>()

    /** Ends the services of a test, whose timers would otherwise run on into the next tests. */
    fun destroyAll() {
        bound.forEach { it.destroy() }
        bound.clear()
    }
}

/** The system's media session service, in-process: one record per session. */
@Implements(MediaSessionManager::class)
class ShadowInProcessMediaSessionManager : ShadowMediaSessionManager() {
    /**
     * Each created session gets its own record; the returned ISession is what the framework's
     * MediaSession calls into.
     */
    @Implementation
    fun createSession(cbStub: MediaSession.CallbackStub, tag: String, sessionInfo: Bundle?): ISession =
        SessionRecord(cbStub, tag).session
}

/** Takes the place of Robolectric's fake controller, so that the real MediaController talks to the session record. */
@Implements(MediaController::class)
class ShadowInProcessMediaController

private class SessionRecord(callback: ISessionCallback, tag: String) {
    private val controllers = CopyOnWriteArrayList<ISessionControllerCallback>()
    /**
     * Answers for get* calls on the controller; the session's setters store here so a later get
     * sees the latest value.
     */
    private val values = mutableMapOf<String, Any?>("getTag" to tag, "getPackageName" to RuntimeEnvironment.getApplication().packageName)

    /**
     * Unregistering compares binders, not objects, since the same callback may come back wrapped
     * in another object.
     */
    val controller: ISessionController = binderProxy(ISessionController::class.java) { name, args ->
        when (name) {
            "registerCallback" -> controllers.add(args[1] as ISessionControllerCallback)
            "unregisterCallback" -> controllers.removeIf { it.asBinder() == (args[0] as ISessionControllerCallback).asBinder() }
            "getFlags" -> (values["getFlags"] as Int? ?: 0).toLong()
            else -> if (name.startsWith("get")) values[name] else {
                // args[0], the caller's package name, is left out of the record.
                MediaServiceInTest.calls.add(name to args.drop(1))
                // A control xyz(package, args) reaches the session as onXyz(package, pid, uid, args), as the system passes it.
                val on = "on" + mapOf("sendCommand" to "Command", "sendCustomAction" to "CustomAction").getOrElse(name) { name.replaceFirstChar(Char::uppercase) }
                // The session callback takes the package plus pid and uid, hence two more
                // parameters; a control with no matching method is recorded but reaches nothing.
                ISessionCallback::class.java.methods.firstOrNull { it.name == on && it.parameterCount == args.size + 2 }
                    ?.invoke(callback, args[0], Process.myPid(), Process.myUid(), *args.drop(1).toTypedArray())
            }
        }
    }

    /**
     * Each setter stores its value for the controller's getter and passes it to every registered
     * controller callback; other calls return null.
     */
    val session: ISession = binderProxy(ISession::class.java) { name, args ->
        when (name) {
            "getController" -> controller
            "setPlaybackState" -> controllers.forEach { it.onPlaybackStateChanged((args[0] as PlaybackState?).also { s -> values["getPlaybackState"] = s }) }
            "setMetadata" -> controllers.forEach { it.onMetadataChanged((args[0] as MediaMetadata?).also { m -> values["getMetadata"] = m }) }
            "sendEvent" -> controllers.forEach { it.onEvent(args[0] as String, args[1] as Bundle?) }
            "setExtras" -> controllers.forEach { it.onExtrasChanged((args[0] as Bundle?).also { e -> values["getExtras"] = e }) }
            "setFlags" -> values["getFlags"] = args[0]
            "setLaunchPendingIntent" -> values["getLaunchPendingIntent"] = args[0]
            "destroySession" -> controllers.forEach { it.onSessionDestroyed() }
            else -> null
        }
    }

    /** An AIDL interface answered by the block, with a local binder that gives it back (also after a parcel trip). */
    private fun <T> binderProxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T {
        // With the proxy attached, queryLocalInterface on this binder returns it, so asInterface
        // on the binder gives back the same object rather than a remote stub.
        val binder = Binder()
        val proxy = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
            val result = when (method.name) {
                "asBinder" -> binder
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === args!![0]
                "toString" -> "${type.simpleName} of an in-process session"
                else -> answer(method.name, args ?: arrayOf())
            }
            // A proxy must not return null for a primitive return type, as unboxing would throw,
            // so those get false or zero when the answer is null or another type; void gets null.
            when (method.returnType) {
                Void.TYPE -> null
                java.lang.Boolean.TYPE -> result as? Boolean ?: false
                Integer.TYPE -> result as? Int ?: 0
                java.lang.Long.TYPE -> result as? Long ?: 0L
                java.lang.Float.TYPE -> result as? Float ?: 0f
                else -> result
            }
        }
        // Keyed by the interface's full name, the descriptor that asInterface looks up.
        binder.attachInterface(proxy as android.os.IInterface, type.name)
        @Suppress("UNCHECKED_CAST")
        return proxy as T
    }
}
