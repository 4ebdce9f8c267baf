/*
 * Posts push notifications on the news channel. The constructor creates the channel on Android O
 * and later. buildNotification makes a notification whose tap opens MainActivity with the category
 * and url extras, and showNotification posts it under the caller's id.
 */
package at.orf.android.push.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import at.orf.android.MainActivity
import at.orf.android.R

/**
 * Push notifications on the news channel; a tap opens MainActivity with the extras "category" and
 * "url", which MainActivity.handlePushData routes.
 */
class NotificationHelper(private val context: Context) {
    /**
     * The same id is used to create the channel and to build each notification, so the two must
     * match.
     */
    private val channelId = context.getString(R.string.channel_news)

    init {
        // Notification channels exist only from Android O; creating a channel with an id that
        // already exists does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT)
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    fun buildNotification(title: String?, body: String?, category: String, url: String?): Notification {
        val intent = Intent(context, MainActivity::class.java).apply {
            // If MainActivity is already on the back stack, the activities above it are closed and
            // it receives this intent.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("category", category)
            putExtra("url", url)
        }
        // Every notification uses request code 0 and the same target, so FLAG_UPDATE_CURRENT makes
        // each new build replace the extras of the one shared pending intent.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
    }

    fun showNotification(id: Int, notification: Notification) {
        // Posting again with an id that is already shown replaces that notification.
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
