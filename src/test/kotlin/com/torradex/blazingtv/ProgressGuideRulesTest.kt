/*
 * Tests of the pure rules behind progress, the guide, add-on URLs and playlist sources, plus the
 * library screen's empty and failed states. entry builds a movie Progress.Entry; its progress of
 * -1 leaves the percent to be derived.
 */
package com.torradex.blazingtv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProgressGuideRulesTest : AppTest() {
    private fun entry(id: String, pos: Long, dur: Long, at: Long, name: String = id, url: String = "", progress: Int = -1) =
        Progress.Entry(id, "movie", name, null, url, pos, dur, progress, updatedAt = at)

    @Test
    fun watchedPercentPrefersTheStoredPercentThenDerivesIt() {
        // A stored percent wins even though position and duration say 90. Otherwise 30,000 of
        // 120,000 ms gives 25, a zero duration gives 0, and overshoot caps at 100.
        assertEquals(40, Progress.watchedPercent(entry("a", 90_000, 100_000, 0, progress = 40)))
        assertEquals(25, Progress.watchedPercent(entry("a", 30_000, 120_000, 0)))
        assertEquals(0, Progress.watchedPercent(entry("a", 30_000, 0, 0)))
        assertEquals(100, Progress.watchedPercent(entry("a", 130_000, 120_000, 0)))
    }

    @Test
    fun mergeKeepsTheNewerEntryWithLocalDetailsNewestFirst() {
        val local = listOf(entry("tt1", 10_000, 100_000, 100, "Lantern Walk", "https://s/1"), entry("tt2", 5_000, 50_000, 300, "Paper Comets"))
        val remote = listOf(entry("tt1", 50_000, 0, 200), entry("tt2", 9_000, 50_000, 250), entry("tt3", 1_000, 0, 50))
        // For each id the entry with the later updatedAt wins. tt1's remote copy (200 over 100)
        // brings its position, but its zero duration, name and URL come from the local copy. tt2's
        // local copy (300 over 250) stays. Order is newest first: 300, 200, 50.
        val merged = Progress.mergeEntries(local, remote)
        assertEquals(listOf("tt2", "tt1", "tt3"), merged.map { it.id })
        val tt1 = merged[1]
        assertEquals(listOf(50_000L, 100_000L), listOf(tt1.positionMs, tt1.durationMs))
        assertEquals("Lantern Walk" to "https://s/1", tt1.name to tt1.streamUrl)
        assertEquals(5_000L, merged[0].positionMs)
        // When updatedAt is equal, the remote entry wins.
        val tie = Progress.mergeEntries(listOf(entry("tt1", 10_000, 0, 100)), listOf(entry("tt1", 20_000, 0, 100)))
        assertEquals(20_000L, tie.single().positionMs)
    }

    @Test
    fun guideSlotsTileTheWindowWithoutGapsOrOverlaps() {
        val m = 60_000L
        fun prog(title: String, start: Long, stop: Long) = LiveClient.Programme("", "", title, null, null, null, null, startMs = start, stopMs = stop)
        val start = 1_000_000 * m
        val slots = GuideTimeline.slots(listOf(
            prog("Late", start + 150 * m, start + 240 * m),
            prog("Early", start - 30 * m, start + 30 * m),
            prog("Open", start + 60 * m, 0),
            prog("Overlap", start + 80 * m, start + 120 * m),
            prog("Gone", start - 90 * m, start - 60 * m),
        ), start, start + 180 * m, 30)
        // Expected tiles over the 180-minute window: Early clipped to the window start, a filler,
        // Open (which has no stop) running to 90, Overlap pushed from 80 to 90, another filler,
        // and Late cut at the window end. Gone lies wholly before the window and is dropped.
        assertEquals(listOf("Early" to 0L, "No guide data" to 30L, "Open" to 60L, "Overlap" to 90L, "No guide data" to 120L, "Late" to 150L),
            slots.map { it.title to (it.startMs - start) / m })
        assertEquals(start + 180 * m, slots.last().stopMs)
        // An empty guide yields one filler covering the whole window, here a single minute.
        assertEquals(listOf(GuideSlot("No guide data", start, start + m)), GuideTimeline.slots(emptyList(), start, start + m, 30))
    }

    @Test
    fun addonUrlsMustBeHttpsWithAHost() {
        // normalize trims, requires https with a host, and appends manifest.json once. User info,
        // plain http, no scheme or a comma list give null. split keeps valid entries and drops
        // duplicates after normalizing.
        assertEquals("https://addon.example/manifest.json", AddonConfig.normalize(" https://addon.example "))
        assertEquals("https://addon.example/manifest.json", AddonConfig.normalize("https://addon.example/manifest.json"))
        assertEquals("https://addon.example/manifest.json", AddonConfig.normalize("https://addon.example/"))
        for (bad in listOf(null, "", "  ", "http://addon.example", "addon.example", "https://me@addon.example", "https://a.example,https://b.example"))
            assertNull(bad, AddonConfig.normalize(bad))
        assertEquals(listOf("https://a.example/manifest.json"), AddonConfig.split("https://a.example, ftp://b.example,https://a.example/manifest.json"))
    }

    @Test
    fun playlistSourceErrorsReadAsMessages() {
        fun add(url: String) = LiveClient.addSource(app, "m3u", "Home", url, null, null, null)
        // Errors come back as message strings and success as null. A schemeless URL is refused,
        // three adds pass, the fourth gets the too-many message, and offline gives server
        // unreachable.
        assertEquals("a playlist URL is required", add("lists.example/home.m3u"))
        repeat(3) { assertNull(add("https://lists.example/$it.m3u")) }
        assertEquals("Too many playlists were added. Try again later.", add("https://lists.example/4.m3u"))
        assertEquals("server unreachable", offline { add("https://lists.example/5.m3u") })
    }

    @Test
    fun libraryShowsNoProfileAndFailedLoadThenRetries() {
        assertTrue(screen(launch<ListsActivity>()).contains("Choose a profile on the home screen to see its library."))
        useProfile("p-kids")
        // Offline, the kids library shows the failure text; Try again, run outside offline, loads
        // it.
        val lib = offline { launch<ListsActivity>() }
        assertTrue(screen(lib), "Couldn't load your library." in screen(lib))
        click(lib, "Try again")
        assertTrue(screen(lib), "Watchlist (1)" in screen(lib))
    }
}
