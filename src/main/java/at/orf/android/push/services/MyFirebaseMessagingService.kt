/*
 * Receives Firebase Cloud Messaging callbacks: messages with a notification payload are shown
 * through NotificationHelper, and refreshed registration tokens are sent to the backend through
 * PushRepository. Whether a token is updated or registered depends on
 * TokenIdentifierRepository.storeHasData, which is checked on the calling thread before the
 * network call is launched on GlobalScope. Both repositories are resolved lazily by Koin
 * injection.
 */
package at.orf.android.push.services

import at.orf.android.push.repositories.PushRepository
import at.orf.android.push.repositories.TokenIdentifierRepository
import at.orf.android.push.util.NotificationHelper

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject

import timber.log.Timber

class MyFirebaseMessagingService : FirebaseMessagingService() {
    private val tokenIdentifierRepository: TokenIdentifierRepository by inject()
    private val pushRepository: PushRepository by inject()

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.d("From: %s", remoteMessage.from)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Timber.d("Message data payload: %s", remoteMessage.data)
            // Any non-empty data payload triggers handleNow, which only logs; the data map is read
            // again below for the notification.
            handleNow()
        }

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Timber.d("Message Notification Body: %s", remoteMessage.notification?.body)
            // Category and url come from the data payload, so a message with only a notification
            // payload gets "General" and a null url.
            val category = remoteMessage.data["category"]
            val pushCategory = if(category.isNullOrEmpty()) "General" else category
            val url = remoteMessage.data["url"]
            Timber.d("Message Notification Category: %s", pushCategory)

            val notificationHelper = NotificationHelper(this)
            notificationHelper.showNotification(
                2, notificationHelper.buildNotification(
                    remoteMessage.notification?.title,
                    remoteMessage.notification?.body,
                    pushCategory,
                    url
                )
            )
        }
    }

    private fun handleNow() {
        Timber.d("Short lived task is done.")
    }

    /**
     * Called if FCM registration token is updated.
     *
     * @param token The new token.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The send is launched asynchronously, so this log line can appear before the backend call
        // finishes.
        sendRegistrationToServer(token)
        Timber.d("Refreshed token: $token")
    }

    /**
     * Send new Token to Backend: updates it if a Token Identifier is stored, otherwise registers it
     */
    private fun sendRegistrationToServer(token: String) {
        // An empty stored identifier counts as none, so the token is registered instead of
        // updated.
        if(tokenIdentifierRepository.storeHasData()) {
            // Failures are caught and only logged here, with no retry in this method.
            GlobalScope.launch {
                try {
                    pushRepository.updateToken(token)
                    Timber.d("Token updated")
                } catch (exception: Exception) {
                    Timber.d("Update Token failed: ${exception.localizedMessage}")
                }
            }
        } else {
            GlobalScope.launch {
                try {
                    // Unlike the update branch, success is not logged; only failures are.
                    pushRepository.registerToken(token)
                } catch (exception: Exception) {
                    Timber.d("Token Identifier failed: ${exception.localizedMessage}")
                }
            }
        }
    }

    private fun sendNotification(messageBody: String) {

    }
}
