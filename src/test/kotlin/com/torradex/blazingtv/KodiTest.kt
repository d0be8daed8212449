/*
 * Drives the add-on store and the Kodi plugin browser through their screens against the stub
 * server. Before each test, `kodiBase` is saved so both activities talk to the configured Kodi
 * endpoint. The `type` and `tap` helpers fill the first text field and press a visible button by
 * its exact label. The checks then follow the store from browsing to a PIN-gated install, and the
 * browser from folders to playback and error pages.
 */
package com.torradex.blazingtv

import android.app.Activity
import android.content.Context
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class KodiTest : AppTest() {
    /**
     * `commit()` writes synchronously, so the address is stored before any activity is launched.
     */
    @Before
    fun bridge() {
        app.getSharedPreferences("blazing", Context.MODE_PRIVATE).edit().putString("kodiBase", BuildConfig.KODI_BASE).commit()
    }

    private fun type(a: Activity, text: String) {
        (find(a.window.decorView) { it is EditText } as EditText).setText(text)
    }

    /**
     * Only shown buttons count, so a hidden button with the same label is never pressed. If no
     * button matches, the assertion dumps the screen text, and `settle` lets the click's work
     * finish before the next check.
     */
    private fun tap(a: Activity, label: String) {
        (find(a.window.decorView) { it is Button && it.isShown && it.text.toString() == label } ?: throw AssertionError("no $label:\n" + screen(a))).performClick()
        settle(a)
    }

    @Test
    fun addonStoreBrowsesFiltersSearchesReviewsAndInstallsOnlyWithThePin() {
        val store = launch<AddonStoreActivity>(AddonStoreActivity.intent(app))
        has(store, "Across all 2 repositories", "Stand-in Repository", "Extras Repository")

        // Opening a repository lists its add-ons and marks the installed ones. The search that
        // follows stays scoped to that repository.
        click(store, "Stand-in Repository")
        has(store, "3 add-ons", "YouTube  ✓", "installed · appears on Home", "Radio Waves", "1.2.0")
        click(store, "Search…")
        type(store, "Radio")
        tap(store, "Search")
        has(store, "matching \"Radio\"")
        tap(store, "Back")

        // This search spans every repository, and each hit names the repository it came from.
        click(store, "Search all add-ons")
        type(store, "resolve")
        tap(store, "Search")
        has(store, "1 found", "ResolveURL", "in Extras Repository")

        click(store, "ResolveURL")
        has(store, "[Module]  ResolveURL", "script.module.resolveurl", "it needs the parental PIN")
        // Without an unlocked parental session, installing stops at the PIN prompt message.
        click(store, "Install")
        has(store, "Enter the parental PIN from the profile screen first")

        // The PIN is verified and its unlock token activated for the profile, so the next install
        // attempt gets past the gate.
        useProfile("p-alex")
        ProfileClient.activateVerifiedUnlock(ProfileClient.verifyPin(app, "p-alex", "1234").unlockToken)
        tap(store, "Back")
        click(store, "ResolveURL")
        click(store, "Install")
        // The install then reaches the network step; the stub has no install endpoint, so the
        // connection error and a way back are shown.
        has(store, "Couldn't reach the server.", "Back to Extras Repository")
    }

    @Test
    fun kodiBrowserOpensFoldersPlaysItemsAndShowsErrors() {
        val root = launch<KodiBrowseActivity>(KodiBrowseActivity.intent(app, "plugin.video.freecinema", "Free Cinema"))
        has(root, "Free Cinema", "Classic Movies  ›", "Live Channels  ›")
        click(root, "Live Channels")
        // A folder item starts a new browser activity for the same add-on, with the folder's path
        // in the intent.
        val live = started(root)
        assertEquals("/live", live.getStringExtra("path"))

        val folder = launch<KodiBrowseActivity>(live)
        click(folder, "Free Cinema Live")
        // A playable item starts the player directly, carrying its resolved URL, its name and the
        // live flag.
        val play = started(folder)
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        assertEquals("https://media-host.example/media/clip.mp4", play.getStringExtra("url"))
        assertEquals("Free Cinema Live", play.getStringExtra("name"))
        assertTrue(play.getBooleanExtra("live", false))

        // Each of these paths makes the stub reply with a distinct failure: a missing dependency,
        // a request for input, and an unknown folder.
        val extras = launch<KodiBrowseActivity>(KodiBrowseActivity.intent(app, "plugin.video.freecinema", "Extras", "/extras"))
        has(extras, "Extras need another add-on.", "Missing add-ons it depends on: script.module.resolveurl")
        val search = launch<KodiBrowseActivity>(KodiBrowseActivity.intent(app, "plugin.video.youtube", "Search", "/search"))
        has(search, "This add-on asks for input")
        val gone = launch<KodiBrowseActivity>(KodiBrowseActivity.intent(app, "plugin.video.youtube", "Old", "/old"))
        has(gone, "no such folder: /old", "YouTube has no folder at /old.")
    }
}
