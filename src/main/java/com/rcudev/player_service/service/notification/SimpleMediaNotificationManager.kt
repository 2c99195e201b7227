/*
 * Builds a media-style notification from the player's current title and artist and uses it to move
 * the given MediaSessionService into the foreground. Each call creates the channel first and then
 * reads the metadata once, so the notification shows what the player held at that moment and does
 * not follow later metadata changes until the method runs again.
 */
package com.rcudev.player_service.service.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.annotation.OptIn
import androidx.core.app.NotificationCompat
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.MediaStyleNotificationHelper

/**
 * A fixed ID means repeated calls to startForeground replace the same notification instead of
 * adding another.
 */
private const val NOTIFICATION_ID = 200
private const val NOTIFICATION_CHANNEL_ID = "notification channel id 1"
private const val NOTIFICATION_CHANNEL_NAME = "notification channel 1"

/** Shows the playing stream's title and artist in a media-style notification that keeps the service in the foreground. */
class SimpleMediaNotificationManager(
    private val context: Context,
    private val player: ExoPlayer
) {

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @OptIn(UnstableApi::class)
    fun startNotificationService(mediaSessionService: MediaSessionService, mediaSession: MediaSession) {
        // The channel must exist before a notification naming it is posted. Re-creating an
        // existing channel keeps its importance, so repeated calls keep the first settings.
        notificationManager.createNotificationChannel(
            NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
        )
        // Title and artist may be null if no item metadata is set yet, and the notification then
        // shows no text lines.
        val metadata = player.mediaMetadata
        // MediaStyle ties the notification to the session, which adds the android.mediaSession
        // extra.
        val notification: Notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(metadata.title)
            .setContentText(metadata.artist)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setStyle(MediaStyleNotificationHelper.MediaStyle(mediaSession))
            .build()
        // Without a type argument the manifest's foregroundServiceType (mediaPlayback) applies.
        mediaSessionService.startForeground(NOTIFICATION_ID, notification)
    }
}
