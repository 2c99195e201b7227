/*
 * Runs PlaybackService under Robolectric against a loopback HTTP server that serves the test
 * resources, and checks what the session's player loads, the foreground notification, audio focus
 * handling and teardown. Each test starts the service through start or startSong. These send an
 * Intent with string extras, then advance the main looper in small steps until the player meets a
 * condition, because the stream loads on other threads. The shadow AudioManager records focus
 * requests, so tests call the service's focus listener directly. After each test the service is
 * destroyed and the server stopped.
 */
package br.com.selvevel.web.main

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.AudioManager.*
import android.os.Bundle
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.session.MediaSession
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@UnstableApi
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {

    // Stands in for the stream server: serves the test resources over loopback.
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Handles every path. The exchange is closed by use once the response is written.
        createContext("/") { exchange ->
            exchange.use {
                // A request for /stream.wav is looked up as the classpath resource /stream.wav,
                // and a missing resource becomes an empty body.
                val body = PlaybackServiceTest::class.java.getResourceAsStream(it.requestURI.path)?.readBytes() ?: ByteArray(0)
                // An empty body, whether from a missing or an empty resource, gets 404 with length
                // 0.
                it.sendResponseHeaders(if (body.isEmpty()) 404 else 200, body.size.toLong())
                it.responseBody.write(body)
            }
        }
        start()
    }
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly created service and
     * its own server.
     */
    private val service = Robolectric.buildService(PlaybackService::class.java).create()
    /**
     * Passed to onGetSession to ask for the current session the way a connecting controller would.
     */
    private val controllerInfo = MediaSession.ControllerInfo.createTestOnlyControllerInfo("test", 0, 0, 0, 0, false, Bundle.EMPTY)
    /**
     * Records focus requests and abandons, and lets a test set the result of the next request.
     */
    private val audioManager = shadowOf(service.get().getSystemService(Context.AUDIO_SERVICE) as AudioManager)

    /**
     * Releases the player, session and focus, and frees the server port, after each test.
     */
    @After
    fun stop() {
        service.destroy()
        server.stop(0)
    }

    /**
     * The server was bound to port 0, so the URL reads back the host and port the system actually
     * assigned.
     */
    private fun url(file: String) = "http://${server.address.hostString}:${server.address.port}/$file"

    /** Starts the service with these extras and runs its clock until the session's player meets [until]. */
    private fun start(vararg extras: Pair<String, String>, until: (Player) -> Boolean = { it.isPlaying }): Player {
        // Each pair becomes a string extra. With no pairs the Intent carries no extras at all.
        service.withIntent(Intent().apply { extras.forEach { (key, value) -> putExtra(key, value) } }).startCommand(0, 1)
        // Fetched after the start command, because before the first start onGetSession returns
        // null.
        val player = service.get().onGetSession(controllerInfo)!!.player
        // A ten-second wall-clock limit on the wait.
        val deadline = System.currentTimeMillis() + 10_000
        while (!until(player)) {
            // The failure message includes the state and any error cause, so a stalled load shows
            // why it stalled.
            assertTrue("timed out, state ${player.playbackState} ${player.playerError?.cause}", System.currentTimeMillis() < deadline)
            // Advancing the paused main looper by 1 ms runs posted player callbacks. The sleep
            // gives the background loaders real time to fetch data.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            Thread.sleep(2)
        }
        return player
    }

    private fun startSong(file: String = "stream.wav", until: (Player) -> Boolean = { it.isPlaying }) =
        start("stream_url" to url(file), "music_name" to "Song", "artist_name" to "Band", "artwork_url" to url("art.png"), until = until)

    @Test
    fun playsProgressiveStreamWithItsMetadata() {
        val player = startSong()
        val item = player.currentMediaItem!!
        assertEquals(url("stream.wav"), item.localConfiguration!!.uri.toString())
        assertEquals("Song", item.mediaMetadata.title)
        assertEquals("Band", item.mediaMetadata.artist)
        assertEquals(url("art.png"), item.mediaMetadata.artworkUri.toString())
        // When artwork_url is absent the new item has no artwork URI, not the previous start's
        // URI.
        assertNull(start("stream_url" to url("stream.wav")).mediaMetadata.artworkUri)
    }

    @Test
    fun foregroundNotificationShowsTitleAndArtist() {
        startSong()
        val notification = shadowOf(service.get()).lastForegroundNotification
        val manager = service.get().getSystemService(NotificationManager::class.java)!!
        // The channel named by the notification must be registered.
        assertNotNull(manager.getNotificationChannel(notification.channelId))
        assertTrue(notification.extras.containsKey("android.mediaSession"))
        // android.title and android.text are the standard title and text extras of a notification.
        assertEquals("Song", notification.extras.getCharSequence("android.title").toString())
        assertEquals("Band", notification.extras.getCharSequence("android.text").toString())
    }

    @Test
    fun destroyReleasesSessionAndPlayerAndAbandonsFocus() {
        val player = startSong() as ExoPlayer
        assertTrue(MainApplication.isPlaying())
        service.destroy()
        assertTrue(player.isReleased)
        assertNull(service.get().onGetSession(controllerInfo))
        // A non-null value means focus was abandoned through a request object.
        assertNotNull(audioManager.lastAbandonedAudioFocusRequest)
        assertFalse(MainApplication.isPlaying())
    }

    @Test
    fun playsHlsStreamThroughItsPlaylist() {
        val player = startSong("stream.m3u8")
        assertTrue(player.currentManifest is HlsManifest)
        // The duration comes from the served playlist and is expected to be 4000 ms.
        assertEquals(4000, player.duration)
        assertEquals("Song", player.mediaMetadata.title)
        assertEquals("Band", player.mediaMetadata.artist)
    }

    @Test
    fun newStartReleasesThePreviousSessionAndPlaysTheNewStream() {
        val first = startSong() as ExoPlayer
        val firstSession = service.get().onGetSession(controllerInfo)
        val second = startSong("stream.m3u8")
        assertTrue(first.isReleased)
        // Compares identity, so the session after the second start must be a different object.
        assertNotSame(firstSession, service.get().onGetSession(controllerInfo))
        assertEquals(url("stream.m3u8"), second.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun controllersGetNoSessionBeforeTheFirstStart() {
        assertNull(service.get().onGetSession(controllerInfo))
    }

    @Test
    fun startWithoutExtrasKeepsTheIdlePlayer() {
        // A condition that is always true returns right after the start command without waiting.
        val player = start(until = { true })
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertEquals(0, player.mediaItemCount)
        startSong()
        // A start without extras after a song must leave that song's player unreleased.
        assertFalse("released by a later start without extras", (start(until = { true }) as ExoPlayer).isReleased)
    }

    @Test
    fun deniedFocusLeavesTheItemPreparedAndPaused() {
        // The shadow refuses the next focus request. The test then waits for READY, because
        // playback never begins.
        audioManager.setNextFocusRequestResponse(AUDIOFOCUS_REQUEST_FAILED)
        val player = startSong(until = { it.playbackState == Player.STATE_READY })
        assertFalse(player.playWhenReady)
    }

    @Test
    fun regainResumesOnlyPlaybackThatTheLossInterrupted() {
        val player = startSong()
        val listener = audioManager.lastAudioFocusRequest.listener
        // Each kind of loss, including the can-duck loss, must pause playback, and the gain that
        // follows must resume it.
        for (loss in intArrayOf(AUDIOFOCUS_LOSS, AUDIOFOCUS_LOSS_TRANSIENT, AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)) {
            listener.onAudioFocusChange(loss)
            assertFalse(player.isPlaying)
            listener.onAudioFocusChange(AUDIOFOCUS_GAIN)
            assertTrue(player.isPlaying)
        }
        // Playback the user paused before a loss must stay paused on regain.
        player.pause()
        listener.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT)
        listener.onAudioFocusChange(AUDIOFOCUS_GAIN)
        assertFalse("paused before the loss", player.isPlaying)
        player.play()
        listener.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT)
        // During the loss the user plays and then pauses, and on regain the last choice, pause,
        // must hold.
        player.play()
        player.pause()
        listener.onAudioFocusChange(AUDIOFOCUS_GAIN)
        assertFalse("resumed and paused by the user during the loss", player.isPlaying)
    }
}
