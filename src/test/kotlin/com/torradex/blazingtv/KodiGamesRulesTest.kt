/*
 * Checks pure parsing and planning helpers, ROM scanning, and checksum-gated downloads. The
 * download checks go through `serving`, which starts a loopback HTTP server and points the
 * `standin.port` system property at it, so the app's requests reach the fixed reply. The property
 * is put back, and the server stopped, once each block ends. Each download case is judged only by
 * the returned result and by whether a file is left on disk.
 */
package com.torradex.blazingtv

import android.os.Bundle
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class KodiGamesRulesTest : AppTest() {
    /**
     * Returns the SHA-256 of the bytes as lowercase hex, two digits per byte, which is the form
     * the checksum headers carry.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Runs [block] while every app request is answered by one fixed download: [body] with [headers]. */
    private fun serving(headers: Map<String, String>, body: ByteArray, block: () -> Unit) {
        // Port 0 lets the OS pick a free port, so parallel runs don't collide, and binding to
        // loopback keeps the server off the network.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            // The status and a fixed Content-Length are sent before the body, so the client reads
            // exactly `body.size` bytes.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        // The previous port is saved so the finally block can restore it, and later tests reach
        // their usual server again.
        val port = System.getProperty("standin.port")
        System.setProperty("standin.port", server.address.port.toString())
        try { block() } finally { System.setProperty("standin.port", port); server.stop(0) }
    }

    @Test
    fun pluginUrlsSplitIntoAddonPathAndQuery() {
        // The addon id runs up to the first slash, the path keeps its leading slash, and the query
        // is whatever follows `?`.
        assertEquals(KodiClient.PluginRef("plugin.video.x", "/movies/new", "page=2&sort=a"), KodiClient.parsePluginUrl("plugin://plugin.video.x/movies/new?page=2&sort=a"))
        // With no path the result falls back to "/", and with no query to an empty string.
        assertEquals(KodiClient.PluginRef("plugin.video.x", "/", ""), KodiClient.parsePluginUrl("plugin://plugin.video.x"))
        assertEquals(KodiClient.PluginRef("plugin.video.x", "/", "mode=1"), KodiClient.parsePluginUrl("plugin://plugin.video.x/?mode=1"))
        // A non-plugin scheme gives null, and so does a plugin URL with an empty addon id.
        assertNull(KodiClient.parsePluginUrl("https://media-host.example/media/clip.mp4"))
        assertNull(KodiClient.parsePluginUrl("plugin:///movies"))
    }

    @Test
    fun playbackPlanPlaysTheFirstCandidateAndKeepsTheRestInOrder() {
        // An empty candidate list has no plan.
        assertNull(kodiPlaybackPlan(emptyList()))
        val a = KodiClient.Resolved("https://h/a.m3u8", "application/x-mpegURL", mapOf("User-Agent" to "K"))
        val b = KodiClient.Resolved("https://h/b.mp4", null, isLive = true, drmScheme = "widevine", licenseUrl = "https://h/lic")
        val c = KodiClient.Resolved("https://h/c.mp4", "video/mp4")
        val plan = kodiPlaybackPlan(listOf(a, b, c))!!
        assertEquals(a, plan.primary)
        assertEquals(listOf(b, c), plan.fallbacks)
        // The plan counts as live because b is live, even though b is only a fallback; without b
        // the a+c plan is not live.
        assertTrue(plan.isLive)
        assertFalse(kodiPlaybackPlan(listOf(a, c))!!.isLive)

        // The primary candidate fills the single-value extras, and each fallback adds one entry to
        // every parallel list.
        val i = android.content.Intent().putKodiPlayback(listOf(a, b, c))
        assertEquals("https://h/a.m3u8", i.getStringExtra("url"))
        assertEquals("K", i.getBundleExtra("httpHeaders")!!.getString("User-Agent"))
        assertTrue(i.getBooleanExtra("live", false))
        assertEquals(listOf("https://h/b.mp4", "https://h/c.mp4"), i.getStringArrayListExtra("urlFallbacks"))
        // Missing values become empty strings, so the lists stay index-aligned: b has no mime type
        // and c has no DRM.
        assertEquals(listOf("", "video/mp4"), i.getStringArrayListExtra("fallbackMimeTypes"))
        assertEquals(listOf("widevine", ""), i.getStringArrayListExtra("fallbackDrmSchemes"))
        assertEquals(listOf("https://h/lic", ""), i.getStringArrayListExtra("fallbackDrmLicenseUrls"))
        // One header Bundle is sent per fallback even when a fallback has no headers, which keeps
        // the lists the same length.
        assertEquals(2, i.getParcelableArrayListExtra<Bundle>("fallbackHttpHeaders")!!.size)
    }

    @Test
    fun romFilesPickTheirCoreByExtensionAndCueSheetsCarryTheirDiscFiles() {
        // Extension matching ignores case, and only the last dot counts, so "my.game.sfc" maps by
        // ".sfc".
        assertEquals("prboom", RomStore.coreForFileName("Doom.WAD"))
        assertEquals("snes9x2010", RomStore.coreForFileName("my.game.sfc"))
        assertEquals("pcsx_rearmed", RomStore.coreForFileName("Quest.cue"))
        // A bare .bin has no core of its own; it only plays as part of a cue sheet.
        assertNull(RomStore.coreForFileName("Quest.bin"))
        assertNull(RomStore.coreForFileName("README"))

        // The file list mixes exact-case and lowercase companions, an orphan .bin and a non-ROM
        // file, to exercise each scan rule.
        val drive = RomDrive.mount(listOf("Game (Disc 1).cue", "Game (Disc 1).bin", "Game (Disc 1).img", "game (disc 1).bin",
            "alone.bin", "Zelda.GBC", "doom.wad", "notes.txt").associateWith { "x" })
        val entries = RomStore.scanDirectory(app, drive)
        // Entries are sorted case-insensitively: "doom" comes before "Game" and "Zelda". The
        // orphan .bin and notes.txt yield no entry.
        assertEquals(listOf("doom.wad", "Game (Disc 1).cue", "Zelda.GBC"), entries.map { it.displayName })
        assertEquals(listOf("prboom", "pcsx_rearmed", "mgba"), entries.map { it.core })
        // Only the files that share the cue sheet's exact base name become companions; the
        // lowercase "game (disc 1).bin" does not.
        assertEquals(setOf("Game (Disc 1).bin", "Game (Disc 1).img"), entries[1].companions.map { it.lastPathSegment }.toSet())
        assertTrue(entries[0].companions.isEmpty() && entries[2].companions.isEmpty())
    }

    @Test
    fun downloadsAreKeptOnlyWhenTheirSha256Matches() {
        val real = "real core".toByteArray()
        // The header holds the hash of different bytes than those sent, so the core must be
        // refused and not stored.
        serving(mapOf("X-Core-Sha256" to sha(real)), "tampered core".toByteArray()) {
            val r = CoreClient.download(app, "nestopia")
            assertTrue("$r", r is CoreClient.DownloadResult.Error && "sha256 mismatch" in r.message)
            assertFalse(CoreClient.isDownloaded(app, "nestopia"))
        }
        // With no hash header at all, the download is an error and nothing is stored.
        serving(emptyMap(), real) {
            val r = CoreClient.download(app, "nestopia")
            assertTrue("$r", r is CoreClient.DownloadResult.Error && "did not send X-Core-Sha256" in r.message)
            assertFalse(CoreClient.isDownloaded(app, "nestopia"))
        }
        // The uppercase hex digest is still accepted, so the comparison ignores case.
        serving(mapOf("X-Core-Sha256" to sha(real).uppercase()), real) {
            assertTrue(CoreClient.download(app, "nestopia") is CoreClient.DownloadResult.Ok)
            assertEquals("real core", CoreClient.localFile(app, "nestopia").readText())
        }

        // `GameStore.Game` is built from positional arguments; "g.nes" names its file and
        // "nestopia" its core.
        val game = GameStore.Game("g", "G", "nestopia", "CC0", "", "g.nes", true, 0)
        serving(mapOf("X-Game-Sha256" to sha(real)), "tampered rom".toByteArray()) {
            val r = GameStore.download(app, game)
            assertTrue("$r", r is GameStore.Result.Error && "checksum mismatch" in r.message)
            assertFalse(GameStore.isDownloaded(app, game))
            // A rejected game download leaves no ".part" file behind as well as no final file.
            assertFalse(File(GameStore.localFile(app, game).path + ".part").exists())
        }
    }
}
