/*
 * Robolectric tests of PlayerActivity: moving through fallback sources with each source's own
 * headers, the tracks dialog, resuming and saving progress, reporting a finished play to the
 * caller, and live mode. Source is a loopback HTTP server that records request headers per path.
 * It either answers 404, so every source fails, or sends headers and then stalls, so the player
 * holds its position. open builds the activity through setup, runUntil pumps the paused main
 * looper while background threads work, and key sends a full press.
 */
package com.torradex.blazingtv

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import androidx.media3.common.C
import androidx.media3.common.Player
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class PlayerTest : AppTest() {
    /**
     * Tests that open this address wait for STATE_READY and expect English and Spanish audio
     * tracks in it.
     */
    private val clip = "https://media-host.example/media/clip.mp4"

    /** A media server on 127.0.0.1 that records each request's headers; it answers 404, or starts a body it never sends. */
    private class Source(private val stall: Boolean = false) : AutoCloseable {
        /**
         * Keyed by request path, so a second request for the same path replaces the first one's
         * headers. It is a concurrent map because the handler writes from server threads while the
         * test reads.
         */
        val seen = ConcurrentHashMap<String, Headers>()
        /**
         * Port 0 takes any free port, which url reads back; a backlog of 0 leaves the queue length
         * to the system default.
         */
        private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                seen[ex.requestURI.path] = ex.requestHeaders
                // A stalled answer promises 1,000,000 body bytes and sends none for 60 s, leaving
                // the client waiting for data. Otherwise it answers 404 with length -1, which
                // means no body.
                if (stall) { ex.sendResponseHeaders(200, 1_000_000); Thread.sleep(60_000) } else ex.sendResponseHeaders(404, -1)
                ex.close()
            }
            // A cached pool gives each request its own thread, so a sleeping handler doesn't hold
            // up later requests. Daemon threads let the JVM exit while they still sleep.
            executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            start()
        }
        fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"
        override fun close() = server.stop(0)
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()

    /**
     * Gives up silently after 15 s of real time, and the assertions that follow report the
     * failure. Each pass advances 100 ms of looper time and sleeps 20 ms so player and server
     * threads can progress.
     */
    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20)
        }
    }

    private fun key(a: PlayerActivity, code: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    @Test
    fun eachSourcePlaysWithItsHeadersThenPlayerGivesUp() = Source().use { src ->
        val i = Intent(app, PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_URL, src.url("/first")).putExtra(PlayerActivity.EXTRA_REFERRER, "https://one.example/")
            .putExtra(PlayerActivity.EXTRA_HTTP_HEADERS, Bundle().apply { putString("X-Token", "t1") })
            .putStringArrayListExtra(PlayerActivity.EXTRA_URL_FALLBACKS, arrayListOf(src.url("/second")))
            .putStringArrayListExtra(PlayerActivity.EXTRA_FALLBACK_USER_AGENTS, arrayListOf("Backup/2"))
            .putParcelableArrayListExtra(PlayerActivity.EXTRA_FALLBACK_HTTP_HEADERS, arrayListOf(Bundle().apply { putString("X-Token", "t2") }))
        // Both sources answer 404. The first request should carry the referrer and the first
        // header bundle, and the fallback should carry the fallback user agent and header bundle
        // at the same index. The activity should then finish with a toast.
        val a = open(i).get()
        runUntil { a.isFinishing }
        assertEquals("https://one.example/", src.seen["/first"]?.getFirst("Referer"))
        assertEquals("t1", src.seen["/first"]?.getFirst("X-Token"))
        assertEquals("Backup/2", src.seen["/second"]?.getFirst("User-Agent"))
        assertEquals("t2", src.seen["/second"]?.getFirst("X-Token"))
        assertTrue(a.isFinishing)
        assertEquals("Couldn't play this — every source failed.", ShadowToast.getTextOfLatestToast())
        // Video and audio are given as separate addresses; only the video request's Referer is
        // checked.
        val merged = open(Intent(app, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_URL, src.url("/video"))
            .putExtra(PlayerActivity.EXTRA_AUDIO_URL, src.url("/audio")).putExtra(PlayerActivity.EXTRA_REFERRER, "https://two.example/")).get()
        runUntil { merged.isFinishing }
        assertEquals("https://two.example/", src.seen["/video"]?.getFirst("Referer"))
    }

    @Test
    fun tracksDialogSwitchesTheAudioLanguage() {
        val a = open(Intent(app, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_URL, clip)).get()
        runUntil { a.player?.playbackState == Player.STATE_READY }
        // MENU should open the tracks dialog as an AlertDialog; idling lets it show before it is
        // read.
        key(a, KeyEvent.KEYCODE_MENU)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val adapter = dialog.listView.adapter
        val items = (0 until adapter.count).map { adapter.getItem(it).toString() }
        // The item list is the failure message, so a mismatch shows what the dialog offered.
        assertTrue(items.toString(), items.any { it.startsWith("Audio: EN") } && "Subtitles: Off" in items)
        shadowOf(dialog).clickOnItem(items.indexOfFirst { it.startsWith("Audio: ES") })
        // Selection applies asynchronously, so the test waits for a selected Spanish audio group
        // before reading it.
        runUntil { a.player!!.currentTracks.groups.any { it.type == C.TRACK_TYPE_AUDIO && it.isSelected && it.getTrackFormat(0).language == "es" } }
        val chosen = a.player!!.currentTracks.groups.first { it.type == C.TRACK_TYPE_AUDIO && it.isSelected }
        assertEquals("es", chosen.getTrackFormat(0).language)
    }

    @Test
    fun resumesFromTheHandedPositionAndSavesProgressToTheProfile() = Source(stall = true).use { src ->
        useProfile("p-sam")
        // Headers arrive but no bytes do, so after seeking to the handed position the player can't
        // move past it and currentPosition equals it exactly. The id rides under an empty extra
        // key.
        val c = open(Intent(app, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_URL, src.url("/movie.mp4"))
            .putExtra("", "tt9000003").putExtra("type", "movie").putExtra("name", "Lantern Walk")
            .putExtra(PlayerActivity.EXTRA_POSITION, 754_000L))
        runUntil { c.get().player?.currentPosition == 754_000L }
        // Pausing should store progress locally at once, under type and id.
        c.pause()
        assertEquals(754_000L, Progress.find(app, "movie", "tt9000003")?.positionMs)
        var pushed: List<Progress.Entry> = emptyList()
        // Pause doesn't wait for the copy on the profile server, so the test polls the server's
        // items until the entry appears.
        runUntil { ProfileClient.getProgressItems(app, "p-sam")?.let { pushed = Progress.entriesFromFleet(it) }; pushed.any { it.id == "tt9000003" } }
        assertEquals(754_000L, pushed.first { it.id == "tt9000003" }.positionMs)
    }

    @Test
    fun playingToTheEndIsReportedToTheCaller() {
        val c = open(Intent(app, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_URL, clip))
        val a = c.get()
        runUntil { a.player?.playbackState == Player.STATE_READY }
        // A full leave-and-return cycle, after which the player should be playing again.
        c.pause().stop().restart().start().resume()
        runUntil { a.player?.isPlaying == true }
        assertTrue("playing again after leaving and coming back", a.player?.isPlaying == true)
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // 61 s of looper time pass between the two presses. The activity should then finish on its
        // own with RESULT_OK and EXTRA_PLAYED_TO_END set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        runUntil { a.isFinishing }
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(shadowOf(a).resultIntent.getBooleanExtra(PlayerActivity.EXTRA_PLAYED_TO_END, false))
    }

    @Test
    fun liveModeNeitherResumesNorSavesProgress() = Source(stall = true).use { src ->
        useProfile("p-sam")
        val c = open(Intent(app, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_URL, src.url("/live.ts"))
            .putExtra(PlayerActivity.EXTRA_LIVE, true).putExtra("", "harbor-news").putExtra("type", "tv")
            .putExtra(PlayerActivity.EXTRA_POSITION, 754_000L))
        runUntil { src.seen.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // In live mode EXTRA_POSITION should be ignored, so the position stays short of it, and
        // pausing stores nothing.
        assertTrue(c.get().player!!.currentPosition < 754_000L)
        c.pause()
        assertNull(Progress.find(app, "tv", "harbor-news"))
    }
}
