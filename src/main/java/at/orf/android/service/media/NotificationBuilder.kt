/*
 * Builds the media-style notification from the session controller's current metadata and playback
 * state. The three actions and the stop pending intent are created once per instance, and each
 * action sends a media button intent. Each call to buildNotification creates the low-importance
 * channel if it is missing. It then adds pause or play first and stop second, and shows both in
 * the compact view.
 */
package at.orf.android.service.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import at.orf.android.R
import com.google.android.exoplayer2.ui.R as ExoR

/**
 * Used both to look up the channel and to create it, and as the channel of every notification
 * built here.
 */
const val NOW_PLAYING_CHANNEL: String = "at.orf.android.media.NOW_PLAYING"

/**
 * Builds the media-style notification of the playing session, with play/pause and stop actions.
 */
class NotificationBuilder(private val context: Context) {
    /**
     * The platform manager is needed for getNotificationChannel and createNotificationChannel.
     */
    private val platformNotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private val playAction = NotificationCompat.Action(
        ExoR.drawable.exo_icon_play, context.getString(R.string.notification_play),
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY)
    )
    private val pauseAction = NotificationCompat.Action(
        ExoR.drawable.exo_icon_pause, context.getString(R.string.notification_pause),
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE)
    )
    /**
     * Shared by the stop action, the cancel button and the delete intent, so swiping the
     * notification away also stops playback.
     */
    private val stopPendingIntent =
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)
    private val stopAction = NotificationCompat.Action(
        ExoR.drawable.exo_icon_stop, context.getString(R.string.notification_stop), stopPendingIntent
    )

    fun buildNotification(sessionToken: MediaSessionCompat.Token): Notification {
        // Creates the channel only when it is missing; IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            platformNotificationManager.getNotificationChannel(NOW_PLAYING_CHANNEL) == null
        ) {
            platformNotificationManager.createNotificationChannel(
                NotificationChannel(
                    NOW_PLAYING_CHANNEL,
                    context.getString(R.string.notification_channel),
                    NotificationManager.IMPORTANCE_LOW
                ).apply { description = context.getString(R.string.notification_channel_description) }
            )
        }

        val controller = MediaControllerCompat(context, sessionToken)
        val description = controller.metadata.description
        val playbackState = controller.playbackState

        val builder = NotificationCompat.Builder(context, NOW_PLAYING_CHANNEL)
        // Buffering counts as playing, so while a stream buffers the notification offers pause
        // rather than play.
        val isPlaying = playbackState.state == PlaybackStateCompat.STATE_PLAYING ||
                playbackState.state == PlaybackStateCompat.STATE_BUFFERING
        builder.addAction(if (isPlaying) pauseAction else playAction)
        builder.addAction(stopAction)

        // Indices 0 and 1 refer to the two actions added above, play or pause first and stop
        // second; changing the addAction order changes what the compact view shows.
        val mediaStyle = MediaStyle()
            .setCancelButtonIntent(stopPendingIntent)
            .setMediaSession(sessionToken)
            .setShowActionsInCompactView(0, 1)
            .setShowCancelButton(true)

        // setOnlyAlertOnce keeps rebuilds of the same notification from alerting again;
        // VISIBILITY_PUBLIC shows its full content on the lock screen.
        return builder.setContentIntent(controller.sessionActivity)
            .setContentTitle(description.title)
            .setContentText(description.subtitle)
            .setDeleteIntent(stopPendingIntent)
            .setLargeIcon(description.iconBitmap)
            .setOnlyAlertOnce(true)
            .setSmallIcon(R.drawable.ic_notification)
            .setStyle(mediaStyle)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }
}
