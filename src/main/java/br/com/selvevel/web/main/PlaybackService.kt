/*
 * A media3 session service that plays one stream described by intent extras and exposes it to
 * controllers through a single MediaSession. onCreate builds a default ExoPlayer and the audio
 * focus request; each onStartCommand releases the old session, rebuilds the player from the extras
 * through initPlayer, wraps it in a new session and starts the notification. The focus listener
 * and the player listener share wasPlayingBeforeAudioFocusLoss, so only a focus-driven pause is
 * undone on regain. onDestroy releases the player and session when a session exists, abandons
 * focus and clears the application's playing flag.
 */
package br.com.selvevel.web.main

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.DefaultHlsDataSourceFactory
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.rcudev.player_service.service.notification.SimpleMediaNotificationManager

@UnstableApi
class PlaybackService : MediaSessionService(), MediaSession.Callback {

    /**
     * Null until the first onStartCommand, and onGetSession hands it out as is.
     */
    private var mediaSession: MediaSession? = null
    /**
     * Reassigned by initPlayer on every start that carries extras; the listeners read this
     * property when they run, so they act on the current instance.
     */
    private lateinit var player: ExoPlayer


    private var notificationManager: SimpleMediaNotificationManager? = null


    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Set only when the focus listener pauses a playing player, and cleared on regain or whenever
     * playback starts, so a user resume after a loss stops a later regain from forcing play.
     */
    private var wasPlayingBeforeAudioFocusLoss = false
    private lateinit var audioManager: AudioManager

    @OptIn(UnstableApi::class) override fun onCreate() {
        player = ExoPlayer.Builder(this).build()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The request must exist before initPlayer asks for focus, or requestAudioFocus returns
        // false and playback never starts.
        setupAudioFocus()
        super.onCreate()
    }

    // Pauses on any focus loss and resumes on regain only if playback was interrupted by that loss.
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                // If the user had already paused before a transient loss, the flag is false and
                // playback stays paused after regain.
                if (wasPlayingBeforeAudioFocusLoss) {
                    player.play()
                }
                wasPlayingBeforeAudioFocusLoss = false
            }

            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                if (player.isPlaying) {
                    wasPlayingBeforeAudioFocusLoss = true
                    player.pause()
                }
            }
        }
    }

    private fun setupAudioFocus() {
        val audioAttributes =
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()

        // With willPauseWhenDucked the system passes CAN_DUCK to the listener instead of lowering
        // volume, and the listener pauses; delayed gain is refused, so a request is granted or
        // fails at once.
        audioFocusRequest =
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(false).setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(audioFocusChangeListener).build()
    }

    @OptIn(UnstableApi::class) private fun requestAudioFocus(): Boolean {
        // False when no request has been built or when the system does not grant focus.
        return audioFocusRequest?.let { request ->
            val result = audioManager.requestAudioFocus(request)
            result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        } ?: false
    }

    private fun abandonAudioFocus() {
        audioFocusRequest?.let { request ->
            audioManager.abandonAudioFocusRequest(request)
        }
    }

    @OptIn(UnstableApi::class) private fun initPlayer(extras: Bundle?) {
        extras?.let {
            // The current player, the one from onCreate or from the previous start, is released
            // before it is replaced.
            player.release()
            // Any URL containing the substring m3u8 gets an HLS media source factory; every other
            // URL uses the builder's default.
            if (extras.getString("stream_url")!!.contains("m3u8")) {
                val dataSourceFactory = DefaultHttpDataSource.Factory()
                val hlsMediaSourceFactory = HlsMediaSource.Factory(DefaultHlsDataSourceFactory(dataSourceFactory))

                // Each start replaces player with a new instance. With null extras, the previous
                // player is kept.
                player = ExoPlayer.Builder(this).setMediaSourceFactory(hlsMediaSourceFactory).build()
            } else {
                player = ExoPlayer.Builder(this).build()
            }

            player.setMediaItem(
                MediaItem.Builder()
                    .setUri(extras.getString("stream_url"))
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setArtist(extras.getString("artist_name"))
                            .setArtworkUri(extras.getString("artwork_url")?.let(Uri::parse))
                            .setTitle(extras.getString("music_name"))
                            .build()
                    ).build()
            )
            // Prepared before focus is requested, so a denied request leaves the stream loaded but
            // paused.
            player.prepare()

            if (requestAudioFocus()) {
                player.play()
            }

            // Each new player gets its own listener; a playback start clears the flag so a stale
            // focus pause cannot later resume it.
            player.addListener(@OptIn(UnstableApi::class) object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (isPlaying) {
                        wasPlayingBeforeAudioFocusLoss = false
                    }
                }
            })
        }
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The previous session is released before a new one is built, so only one session exists.
        // Its player is released by initPlayer only when a new stream replaces it.
        if (mediaSession != null) {
            mediaSession?.run {
                release()
                mediaSession = null
            }
        }

        // Without extras the existing player is wrapped again unchanged.
        initPlayer(intent?.extras)

        // The session is built after initPlayer so it wraps the current player.
        mediaSession = MediaSession.Builder(this, player).setCallback(this).build()

        // A new notification manager is bound to the current player and session on every start.
        notificationManager = SimpleMediaNotificationManager(this, player)
        notificationManager!!.startNotificationService(
            mediaSessionService = this, mediaSession = mediaSession!!
        )

        // Marked as playing on every start, whatever the focus result.
        MainApplication.setPlaying(true)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        if (mediaSession != null) {
            mediaSession?.run {
                // Releases the service's current player before the session that wraps it.
                player.release()
                release()
                mediaSession = null
            }
        }
        abandonAudioFocus()
        MainApplication.setPlaying(false)
        super.onDestroy()
    }

    /**
     * Controllers connecting before the first start receive null.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession
}
