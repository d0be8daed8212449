package com.torradex.blazingtv

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.ListRow
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HomeTest : AppTest() {
    private fun home(a: Activity) = (a as FragmentActivity).supportFragmentManager.findFragmentById(R.id.home_container) as HomeFragment

    private fun rows(a: Activity): Map<String, List<AddonClient.Meta>> = home(a).rowsAdapter.let { ad ->
        (0 until ad.size()).map { ad[it] as ListRow }.associate { r ->
            r.headerItem.name to (0 until r.adapter.size()).map { r.adapter[it] as AddonClient.Meta }
        }
    }

    private fun rowCard(a: Activity, row: String, name: String? = null) =
        rows(a).getValue(row).first { name == null || it.name == name }

    private fun open(a: Activity, meta: AddonClient.Meta) {
        home(a).onItemViewClickedListener.onItemClicked(null, meta, null, null)
        settle(a)
    }

    private fun enter(name: String) = launch<HomeActivity>().also { click(it, name) }

    private fun until(a: Activity, ok: () -> Boolean) {
        repeat(20) { if (ok()) return; settle(a) }
        throw AssertionError("screen never got there:\n" + screen(a))
    }

    private fun focused(a: Activity) = a.window.decorView.findFocus()

    private fun drainTelemetry() {
        Telemetry.flush(app)
        Thread.sleep(300)
    }

    private fun telemetry(name: String): Int {
        Telemetry.flush(app)
        Thread.sleep(1500)
        return JSONObject(Net.getText("http://stand-in.control/telemetry")!!).optInt(name)
    }

    @Test
    fun startUpAppliesTheStoredThemeAndOpensTheLauncher() {
        app.getSharedPreferences("blazing", 0).edit().putString("theme", "ocean").commit()
        (app as BlazingApplication).onCreate()
        assertEquals(Color.parseColor(ThemeManager.current(app).also { assertEquals("ocean", it.id) }.bgBase), Colors.BG_BASE)
        val intent = app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)!!
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        assertTrue("Who's watching?" in screen(launch<HomeActivity>(intent)))
    }

    @Test
    fun telemetryBatchesArePostedWithTheDeviceToken() {
        drainTelemetry()
        useProfile("p-sam")
        assertEquals(1, telemetry("profile_switch"))
    }

    @Test
    fun deviceRegistersAndAnUnapprovedOneShowsPendingApproval() {
        val prefs = app.getSharedPreferences("blazing", 0)
        assertTrue(ProfileClient.listProfiles(app) is ProfileClient.ListResult.Ok)
        assertTrue(prefs.getString("deviceId", null)!!.startsWith("dev-"))
        assertNotNull(prefs.getString("deviceToken", null))
        prefs.edit().putString("deviceId", "dev-pending").remove("deviceToken").commit()
        val home = launch<HomeActivity>()
        assertTrue(screen(home), "Device id: dev-pending" in screen(home))
        click(home, "Try again")
        assertTrue("waiting for approval" in screen(home))
    }

    @Test
    fun launcherAsksWhoIsWatchingAndChoosingLoadsTheRows() {
        val home = launch<HomeActivity>()
        assertTrue(screen(home), "Who's watching?" in screen(home))
        click(home, "Alex")
        assertEquals("p-alex", ProfileClient.activeProfile?.id)
        assertTrue(ListsClient.contains(ListsClient.WATCHLIST, "tt9000004"))
        val s = screen(home)
        assertTrue(s, "Continue Watching" in s && "The Copper Meridian" in s)
    }

    @Test
    fun choosingSyncsProgressAndSwitchingFromSettingsRestoresTheStoredProfile() {
        val c = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = c.get().also { settle(it) }
        click(home, "Sam")
        assertEquals("p-sam", ProfileClient.activeProfile?.id)
        assertEquals("Harbor Lights", rowCard(home, "Continue Watching").name)
        c.newIntent(HomeActivity.switchProfileIntent(app)); settle(home)
        assertTrue((view(home, "Sam").parent as View).isFocused)
        press(home, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("p-sam", ProfileClient.activeProfile?.id)
    }

    @Test
    fun adultUnlockThroughPinEntryShowsTheAdultRow() {
        val home = launch<HomeActivity>()
        click(home, "Unlock adult titles")
        val ask = started(home)
        assertEquals(PinActivity::class.java.name, ask.component!!.className)
        val pin = Robolectric.buildActivity(PinActivity::class.java, ask).setup().get()
        fun enterPin(p: String) {
            (find(pin.window.decorView) { it is EditText } as EditText).setText(p)
            click(pin, "OK")
        }
        enterPin("9999")
        assertTrue(screen(pin), "Wrong PIN. 2 attempts left." in screen(pin))
        enterPin("1234")
        assertTrue(pin.isFinishing)
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, shadowOf(pin).resultIntent)
        settle(home)
        assertEquals("p-alex", ProfileClient.activeProfile?.id)
        assertTrue(ProfileClient.canShowAdult())
        assertEquals("After Hours Reel", rowCard(home, "Adult (18+)").name)
    }

    @Test
    fun homeRailsLoadAndEmptyRowsAreDropped() {
        SourceFilters.setRowHidden(app, "Critics' Picks", true)
        val alex = rows(enter("Alex")).keys.toList()
        assertEquals(alex.toString(), alex.indexOf("Manga") - 1, alex.indexOf("Family Night"))
        for (t in listOf("Continue Watching", "Emby · Latest Movies", "New Movies · In Theaters", "Popular Movies", "Manga", "Live TV", "Games", "Settings"))
            assertTrue("$t in $alex", t in alex)
        assertFalse(alex.toString(), "My Locker" in alex || "Adult (18+)" in alex)
        assertTrue(rows(enter("Kids")).keys.let { "Manga" !in it && "Continue Watching" !in it })
    }

    @Test
    fun cardsOpenDetailAndTheirScreens() {
        val home = enter("Alex")
        val title = rowCard(home, "Popular Movies")
        open(home, title)
        started(home).let { assertEquals(DetailActivity::class.java.name, it.component!!.className); assertEquals(title.id, it.getStringExtra("id")) }
        open(home, rowCard(home, "New Anime"))
        started(home).let { assertEquals(DetailActivity::class.java.name, it.component!!.className); assertEquals("anime", it.getStringExtra("type")) }
        for ((row, name, screen) in listOf(
            Triple("Settings", "Library", ListsActivity::class.java),
            Triple("Settings", "Manage Kodi add-ons", AddonStoreActivity::class.java),
            Triple("Live TV", "Live TV & Guide", LiveTvActivity::class.java),
            Triple("Manga", null, MangaActivity::class.java),
            Triple("Games", "Retro Games", RetroGamesActivity::class.java),
            Triple("Games", "GeForce Now", CloudGamingActivity::class.java),
        )) {
            open(home, rowCard(home, row, name))
            assertEquals(screen.name, started(home).component!!.className)
        }
        open(home, rows(home).getValue("Settings").first())
        assertEquals(MainActivity::class.java.name, started(home).component!!.className)
        for (ui in listOf(AddonClient.Meta(HomeFragment.LOADING_ID_PREFIX + "Popular Movies:0", "loading", "", null),
            AddonClient.Meta(HomeFragment.MDBLIST_STATE_ID, "state", "MDBList unavailable", null))) {
            open(home, ui)
            assertNull(shadowOf(home).nextStartedActivity)
        }
    }

    @Test
    fun embyItemPlaysBehindTheBusyOverlay() {
        val home = enter("Alex")
        val item = rowCard(home, "Emby · Latest Movies")
        home(home).onItemViewClickedListener.onItemClicked(null, item, null, null)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.busy_host)!!.visibility)
        assertTrue("Opening ${item.name}…" in screen(home))
        settle(home)
        assertEquals(View.GONE, home.findViewById<View>(R.id.busy_host)!!.visibility)
        started(home).let {
            assertEquals(PlayerActivity::class.java.name, it.component!!.className)
            assertTrue(it.getStringExtra(PlayerActivity.EXTRA_URL)!!.startsWith("https://media-backend.example/"))
        }
    }

    @Test
    fun myLockerStaysEmptyWithItsHiddenBase() {
        useProfile("p-alex")
        assertTrue(StreamtapeClient.list(app).isEmpty())
        assertTrue(Net.lastFailure()!!.startsWith("MalformedURLException"))
    }

    @Test
    fun kodiHomeEntriesBrowseOrPlay() {
        app.getSharedPreferences("blazing", 0).edit().putString("kodiBase", BuildConfig.KODI_BASE).commit()
        val home = enter("Alex")
        until(home) { "More Movies" in rows(home) }
        open(home, rowCard(home, "More Movies", "Lantern Walk"))
        started(home).let {
            assertEquals(PlayerActivity::class.java.name, it.component!!.className)
            assertEquals("Lantern Walk", it.getStringExtra("name"))
        }
        open(home, rowCard(home, "More Movies", "Extras"))
        started(home).let {
            assertEquals(KodiBrowseActivity::class.java.name, it.component!!.className)
            assertEquals("plugin.video.freecinema" to "/extras", it.getStringExtra("addonId") to it.getStringExtra("path"))
        }
        assertTrue("Free Cinema Live" in rows(home).getValue("Live TV").map { it.name })
    }

    @Test
    fun menuHidesTheFocusedRowUntilSettingsRestoresIt() {
        val c = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = c.get().also { settle(it) }
        click(home, "Alex")
        press(home, KeyEvent.KEYCODE_MENU)
        assertEquals("Hid \"Continue Watching\". Restore it in Settings.", ShadowToast.getTextOfLatestToast())
        assertFalse("Continue Watching" in rows(home))
        c.pause().resume(); settle(home)
        assertFalse("Continue Watching" in rows(home))
        val settings = launch<MainActivity>()
        click(settings, "Restore hidden rows")
        c.pause().resume(); settle(home)
        assertTrue("Continue Watching" in rows(home))
    }

    @Test
    fun dwellingOnACardPlaysItsTrailer() {
        val home = enter("Alex")
        val row = rows(home).keys.indexOf("New Movies · In Theaters")
        home(home).rowsSupportFragment!!.setSelectedPosition(row, false, androidx.leanback.widget.ListRowPresenter.SelectItemViewHolderTask(1))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        // The same card selected again while its dwell is pending keeps that dwell going.
        home(home).onItemViewSelectedListener.onItemSelected(null, rowCard(home, "New Movies · In Theaters", "Paper Comets"), null, null)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(DwellPreview.DWELL_MS + 100))
        settle(home)
        assertEquals("Paper Comets", (focused(home) as androidx.leanback.widget.ImageCardView).titleText)
        val dwell = HomeFragment::class.java.getDeclaredField("dwell").apply { isAccessible = true }.get(home(home))
        val preview = DwellPreview::class.java.getDeclaredField("player").apply { isAccessible = true }
        val player = { preview.get(dwell) as androidx.media3.exoplayer.ExoPlayer? }
        until(home) { player()?.currentMediaItem?.localConfiguration?.uri.toString() == "https://media-host.example/trailer/play/bzTrailer03" }
        assertEquals(0f, player()!!.volume)
    }

    @Test
    fun navBarChipsOpenTheirDestinations() {
        val home = enter("Alex")
        press(home, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Movies", (focused(home) as android.widget.TextView).text)
        press(home, KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(focused(home) is androidx.leanback.widget.ImageCardView)
        val want = mapOf(
            "Search" to SearchActivity::class.java, "Library" to ListsActivity::class.java, "TV Shows" to BrowseActivity::class.java,
            "Anime" to BrowseActivity::class.java, "Roadmaps" to RoadmapsActivity::class.java, "Live TV" to LiveTvActivity::class.java,
            "YouTube" to KodiBrowseActivity::class.java, "Reading" to MangaActivity::class.java, "Games" to RetroGamesActivity::class.java,
            "Add-ons" to AddonStoreActivity::class.java, "Settings" to MainActivity::class.java,
        )
        val bar = home.findViewById<android.view.ViewGroup>(R.id.nav_host)!!.getChildAt(0) as NavBarView
        for ((label, screen) in want) {
            find(bar) { it is android.widget.TextView && it.text == label }!!.performClick()
            val i: Intent = started(home)
            assertEquals(label, screen.name, i.component!!.className)
            when (label) {
                "TV Shows" -> assertEquals("series", i.getStringExtra("browseType"))
                "Anime" -> assertEquals("anime", i.getStringExtra("browseType"))
            }
        }
        find(bar) { it is android.widget.TextView && it.text == "Movies" }!!.performClick()
        assertTrue(home(home).view!!.hasFocus())
    }
}
