/*
 * Tests the pure rules behind playback: the profile and rating check, the gate-stamp match, the
 * rating filter, the source filters and the stream ranking. One UI check shows an adult title
 * staying locked until the PIN unlock, then opening after a pause and resume. The `stream` helper
 * builds streams whose URL comes from their name, with cached set by default, so each case varies
 * only the field under test.
 */
package com.torradex.blazingtv

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class PlaybackRulesTest : AppTest() {
    /**
     * Builds a stream whose URL is made from its name, with every other field optional.
     */
    private fun stream(name: String, height: Int, title: String = "", cached: Boolean = true, download: Boolean = false,
                       verified: Boolean = false, size: String? = null, seeders: Int? = null, source: String? = null) =
        AddonClient.Stream(name, title, "https://media.example/$name", height, cached, download, verified, size = size, seeders = seeders, source = source)

    @Test
    fun profileAllowsPlaybackNeedsAProfileTheUnlockAndARatingWithinTheLimit() {
        // With the first argument false, playback is refused even with the unlock active.
        assertFalse(profileAllowsPlayback(false, "adult", "general", adultTitle = false, adultUnlocked = true))
        // An adult title needs the unlock, even on a profile whose limit is adult.
        assertFalse(profileAllowsPlayback(true, "adult", "adult", adultTitle = true, adultUnlocked = false))
        assertTrue(profileAllowsPlayback(true, "adult", "adult", adultTitle = true, adultUnlocked = true))
        assertFalse(profileAllowsPlayback(true, "teen", "mature", adultTitle = false, adultUnlocked = false))
        assertTrue(profileAllowsPlayback(true, "teen", "teen", adultTitle = false, adultUnlocked = false))
        // A title with no rating passes under a teen limit but not under a general one.
        assertTrue(profileAllowsPlayback(true, "teen", null, adultTitle = false, adultUnlocked = false))
        assertFalse(profileAllowsPlayback(true, "general", null, adultTitle = false, adultUnlocked = false))
    }

    @Test
    fun gateDecisionHoldsOnlyForTheStampItWasMadeFor() {
        val sam = useProfile("p-sam")
        val now = PlaybackGateStamp(sam, false)
        // A freshly built stamp with the same profile and unlock state matches, so stamps compare
        // by value.
        assertTrue(playbackGateAllows(PlaybackGateResult.ALLOWED, now, PlaybackGateStamp(sam, false)))
        assertFalse(playbackGateAllows(PlaybackGateResult.BLOCKED, now, now))
        // A missing stamp, a change in unlock state, or a switch of profile each voids an earlier
        // ALLOWED decision.
        assertFalse(playbackGateAllows(PlaybackGateResult.ALLOWED, null, now))
        assertFalse(playbackGateAllows(PlaybackGateResult.ALLOWED, now, PlaybackGateStamp(sam, true)))
        assertFalse(playbackGateAllows(PlaybackGateResult.ALLOWED, now, PlaybackGateStamp(useProfile("p-kids"), false)))
    }

    @Test
    fun adultTitleIsBlockedUntilTheUnlockThenTheGateIsRerunOnResume() {
        useProfile("p-alex")
        val meta = AddonClient.Meta("tt9000090", "movie", "After Hours Reel", null)
        val c = Robolectric.buildActivity(DetailActivity::class.java, DetailActivity.intent(app, meta, isAdult = true)).setup()
        val d = c.get().also { settle(it) }
        assertTrue(screen(d), "Adult title: unlock adult content" in screen(d))
        ProfileClient.activateVerifiedUnlock(ProfileClient.verifyPin(app, "p-alex", "1234").unlockToken)
        // Pause and resume re-run the gate, which now sees the unlock and shows Play.
        c.pause().resume()
        settle(d)
        assertTrue(screen(d), "Play" in screen(d))
    }

    @Test
    fun ratingFilterHidesTitlesOnlyFromTheKidsCap() = runBlocking {
        val metas = listOf("tt9000002" to "movie", "tt9000001" to "movie", "tt0000404" to "movie").map { AddonClient.Meta(it.first, it.second, it.first, null) }
        // With no limit, or a teen limit, the same list instance is returned, so nothing is copied
        // or filtered.
        assertSame(metas, RatingClient.visibleTo(null, metas))
        assertSame(metas, RatingClient.visibleTo("teen", metas))
        assertEquals(listOf("tt9000002"), RatingClient.visibleTo("general", metas).map { it.id })
    }

    @Test
    fun sourceFiltersRejectOnlyKnownValuesPastTheLimits() {
        val f = SourceFilters.Prefs(minHeight = 1080)
        assertEquals("res", SourceFilters.reject(stream("a", 720), f))
        assertNull(SourceFilters.reject(stream("a", 2160), f))
        // A height of 0 counts as unknown and is never rejected by the resolution floor.
        assertNull(SourceFilters.reject(stream("a", 0), f))
        val seeds = SourceFilters.Prefs(minSeeders = 10)
        assertEquals("seeders", SourceFilters.reject(stream("a", 0, seeders = 5), seeds))
        // With no seeders field, the count is read from the title's "👤 3", which is under 10.
        assertEquals("seeders", SourceFilters.reject(stream("a", 0, title = "👤 3"), seeds))
        // The seeders field wins over the title: 20 passes even though the title says 3.
        assertNull(SourceFilters.reject(stream("a", 0, title = "👤 3", seeders = 20), seeds))
        // Zero seeders counts as unknown, so it is not rejected.
        assertNull(SourceFilters.reject(stream("a", 0, seeders = 0), seeds))
        val size = SourceFilters.Prefs(maxSizeGb = 5)
        // Sizes convert to GB: "5.0 GB" equals the limit and 4608 MB is 4.5 GB, so both pass,
        // while 6144 MB is 6 GB and is rejected.
        assertNull(SourceFilters.reject(stream("a", 0, size = "5.0 GB"), size))
        assertNull(SourceFilters.reject(stream("a", 0, size = "4608 MB"), size))
        assertEquals("size", SourceFilters.reject(stream("a", 0, size = "6144 MB"), size))
        // Without a size field, a size in the title is used.
        assertEquals("size", SourceFilters.reject(stream("a", 0, title = "7.2 GB"), size))
        // An unparseable size field counts as unknown and isn't replaced by the title's 7.2 GB, so
        // the stream passes.
        assertNull(SourceFilters.reject(stream("a", 0, title = "7.2 GB", size = "big"), size))
        assertEquals("uncached", SourceFilters.reject(stream("a", 0, download = true), SourceFilters.Prefs(noUncached = true)))
        assertEquals("codec", SourceFilters.reject(stream("a", 0, title = "Film.x265"), SourceFilters.Prefs(noHevc = true)))
        assertEquals("codec", SourceFilters.reject(stream("a", 0, title = "Film AV1"), SourceFilters.Prefs(noAv1 = true)))
        assertEquals("lang", SourceFilters.reject(stream("a", 0, title = "Film French"), SourceFilters.Prefs(noForeign = true)))
        val all = listOf(stream("a", 720), stream("b", 1080))
        // Default prefs return the same list instance, unfiltered.
        assertSame(all, SourceFilters.apply(all, SourceFilters.Prefs()))
        assertEquals(listOf("b"), SourceFilters.apply(all, f).map { it.name })
    }

    @Test
    fun playableStreamsAreCappedAndRankedByTheComparatorChain() {
        val g = stream("G", 720, verified = true)
        val a = stream("A", 720)
        val f = stream("F", 0)
        val d = stream("D", 720, title = "x265")
        val b = stream("B", 1080, cached = false)
        val c = stream("C", 1080, download = true)
        val input = listOf(c, b, stream("E", 2160), d, f, a, g)
        val expected = listOf("G", "A", "F", "D", "B", "C")
        // The 2160p stream E is above the 1080 cap and is dropped. The rest are ordered first by
        // whether a download is needed (C last), then cached (B before C), then codec (x265 D
        // after A and F), then height (720 A before 0 F), then verified (G before A).
        assertEquals(expected, AddonClient.rankPlayable(input, 1080).map { it.name })
        // The innermost comparator is the primary key, and each wrapper only breaks the ties left
        // by the one it wraps, which gives the order traced above.
        val chain = ThenByTitleVerifiedDesc(ThenByHeightDesc(ThenByCodecPenalty(ThenByCachedDesc(DownloadRequiredOrder()))))
        assertEquals(expected, input.filter { it.name != "E" }.sortedWith(chain).map { it.name })
        val tail = listOf(stream("I", 720, seeders = 50), stream("H", 720, seeders = 1, source = "RD"), stream("J", 720, seeders = 50, source = "X"))
        assertEquals(listOf("J", "H", "I"), AddonClient.rankPlayable(tail).map { it.name })
        // The cap is inclusive: a 2160p stream is kept under a 2160 cap.
        assertEquals(listOf("E"), AddonClient.rankPlayable(listOf(stream("E", 2160)), 2160).map { it.name })
    }
}
