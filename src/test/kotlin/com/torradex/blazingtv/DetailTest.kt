package com.torradex.blazingtv

import android.app.Activity
import android.content.Intent
import android.view.TextureView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class DetailTest : AppTest() {
    /** A title of the stand-in catalog as a card carries it; [full] false keeps only id, type and name. */
    private fun meta(id: String, full: Boolean = true): AddonClient.Meta {
        val all = JSONObject(File(System.getProperty("standin.data") ?: "stubs/data", "titles.json").readText()).getJSONArray("titles")
        val t = (0 until all.length()).map { all.getJSONObject(it) }.first { it.getString("id") == id }
        val m = AddonClient.Meta(t.getString("id"), t.getString("type"), t.getString("name"), null)
        return if (full) m.copy(description = t.optString("description"), releaseInfo = t.optString("year"), imdbRating = t.optString("imdbRating")) else m
    }

    private fun open(id: String, full: Boolean = true) = launch<DetailActivity>(DetailActivity.intent(app, meta(id, full)))

    @Test
    fun titleInfoComesFromTheMetaServices() {
        useProfile("p-alex")
        val movie = screen(open("tt9000003", full = false))
        for (s in listOf("Night Shift at Hollow Creek", "Rated mature", "101 min", "Horror, Thriller", "Jess Marlow, Ray Okafor")) assertTrue(movie, s in movie)
        val anime = screen(open("kitsu:90001", full = false))
        for (s in listOf("Starfall Academy", "Students who catch falling stars", "24 min", "Yui Tono")) assertTrue(anime, s in anime)
    }

    @Test
    fun gateBlocksAboveTheLimitAndIsRerunWhenTheProfileChanges() {
        useProfile("p-sam")
        val d = open("tt9000001")
        assertTrue(screen(d), "Play" in screen(d))
        useProfile("p-kids")
        click(d, "Play")
        assertNull(shadowOf(d).nextStartedActivity)
        assertTrue(screen(d), "above Kids's rating limit (general)" in screen(d))
        assertFalse(screen(d), "Sources" in screen(d))
    }

    @Test
    fun movieSourcesAreFilteredAndTheChosenOnePlays() {
        useProfile("p-alex")
        Progress.syncFromFleet(app, "p-alex")
        SourceFilters.save(app, SourceFilters.Prefs(minHeight = 1080))
        val d = open("tt9000001")
        val s = screen(d)
        assertTrue(s, "BlazingTV 1080p" in s && "720p" !in s && MrWorldPremiereSource.SOURCE_ONLY_MESSAGE !in s)
        click(d, "BlazingTV 1080p")
        val i = started(d)
        assertEquals(PlayerActivity::class.java.name, i.component?.className)
        assertEquals("https://media-host.example/media/clip.mp4", i.getStringExtra(PlayerActivity.EXTRA_URL))
        assertEquals("The Copper Meridian", i.getStringExtra("name"))
        assertEquals("movie", i.getStringExtra("type"))
        assertEquals(2000L, i.getLongExtra(PlayerActivity.EXTRA_POSITION, -1))
        assertEquals(emptyList<String>(), i.getStringArrayListExtra(PlayerActivity.EXTRA_URL_FALLBACKS))
    }

    @Test
    fun seriesEpisodesPlayAndTheNextOneFollowsWhenPlayedToEnd() {
        assertNull(offline { AddonClient.resolveEpisodeSource("anilist:77", "Starfall Academy") })
        assertEquals("a failed Kitsu lookup is tried again", "kitsu:90001", AddonClient.resolveEpisodeSource("anilist:77", "Starfall Academy"))
        useProfile("p-sam")
        val d = open("tt9100001")
        click(d, "Season 2")
        assertTrue(screen(d), "E1  Northern Pier" in screen(d) && "Fog Signal" !in screen(d))
        click(d, "Season 1")
        click(d, "E3  Fog Signal")
        click(d, "Play")
        val first = started(d)
        assertEquals("Harbor Lights S1E3", first.getStringExtra("name"))
        assertEquals("series", first.getStringExtra("type"))
        assertEquals(1, first.getStringArrayListExtra(PlayerActivity.EXTRA_URL_FALLBACKS)?.size)
        shadowOf(d).receiveResult(first, Activity.RESULT_OK, Intent().putExtra(PlayerActivity.EXTRA_PLAYED_TO_END, true))
        settle(d)
        assertEquals("Harbor Lights S2E1", started(d).getStringExtra("name"))
    }

    @Test
    fun heroTrailerPlaysMutedBehindTheHeaderAndFadesIn() {
        useProfile("p-alex")
        val d = open("tt9000001")
        val hero = DetailActivity::class.java.getDeclaredField("heroPlayer").apply { isAccessible = true }.get(d) as ExoPlayer
        assertEquals("https://media-host.example/trailer/play/bzTrailer01", hero.currentMediaItem?.localConfiguration?.uri.toString())
        repeat(10) { if (hero.playbackState != Player.STATE_READY) settle(d) }
        assertEquals(Player.STATE_READY, hero.playbackState)
        assertEquals(0f, hero.volume)
        val surface = find(d.window.decorView) { it is TextureView } as TextureView
        HeroTrailerListener(surface, d).onRenderedFirstFrame()
        settle(d)
        assertEquals(0.45f, surface.alpha)
    }

    @Test
    fun listButtonsToggleMembershipOnTheProfile() {
        useProfile("p-alex")
        val d = open("tt9000004")
        assertTrue(screen(d), "In Watchlist" in screen(d) && "Add to Collection" in screen(d))
        click(d, "Add to Collection")
        click(d, "In Watchlist")
        assertTrue(screen(d), "In Collection" in screen(d) && "Add to Watchlist" in screen(d))
        val lists = ListsClient.load(app)!!
        assertEquals(listOf("tt9000004"), lists.collection.map { it.id })
        assertTrue(lists.watchlist.isEmpty())
    }

    @Test
    fun upscaleRequestIsCountedAndShownOnTheNextVisit() {
        useProfile("p-alex")
        val d = open("tt9000004")
        click(d, UpscaleClient.LABEL)
        assertEquals("Queued for a 4K upscale. Requested 1 time.", ShadowToast.getTextOfLatestToast())
        assertTrue(screen(d), "4K Upscale  ·  Requested 1 time" in screen(d))
        assertTrue(screen(open("tt9000004")).contains("4K Upscale  ·  Requested 1 time"))
    }

    @Test
    fun relatedPosterOpensTheDetailOfItsCinemetaTitle() {
        useProfile("p-alex")
        val d = open("tt9000001")
        assertFalse(screen(d), "Similar" in screen(d))
        val related = RichMetaClient.Related("tmdb:4004", "movie", "Paper Comets", null, "2025")
        d.lifecycleScope.launch { PosterCardOpener(related, d)() }
        settle(d)
        val i = started(d)
        assertEquals(DetailActivity::class.java.name, i.component?.className)
        assertEquals("tt9000004", i.getStringExtra("id"))
    }
}
