/*
 * Exercises the library list, the settings screen and the parental settings screen, with each
 * action checked against stored state as well as the UI. Stored state means the list client, the
 * account secret, shared preferences and source filters. The `pin` helper plays the role of the
 * PIN screen: it takes the intent the parent started for a result, types each PIN, and delivers
 * the result back. Calls to it must follow each action that asks for a PIN.
 */
package com.torradex.blazingtv

import android.app.Activity
import android.view.KeyEvent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LibrarySettingsTest : AppTest() {
    @Test
    fun libraryRowsOpenAndRemove() {
        useProfile("p-alex")
        val lib = launch<ListsActivity>()
        // The profile starts with one watchlist item and one watched item, and their counts appear
        // in the row headers.
        assertTrue(screen(lib), "Watchlist (1)\nWatched (1)" in screen(lib))
        card(lib, "Lanterns Over Kells")
        card(lib, "Paper Comets").performClick()
        assertEquals("tt9000004", started(lib).getStringExtra("id"))
        card(lib, "Paper Comets").requestFocus()
        // The menu key acts on the focused card: it removes the title from its list and toasts the
        // name.
        press(lib, KeyEvent.KEYCODE_MENU)
        assertEquals("Removed Paper Comets from Watchlist.", ShadowToast.getTextOfLatestToast())
        // With the watchlist empty, its row disappears, and the stored watchlist is emptied too.
        assertTrue(screen(lib), "Watchlist" !in screen(lib))
        assertEquals(emptyList<ListsClient.Item>(), ListsClient.load(app)!!.watchlist)
    }

    /**
     * Fields are found by hint text, because the settings screen holds several EditTexts.
     */
    private fun field(a: Activity, hint: String) =
        find(a.window.decorView) { it is EditText && it.hint == hint } as EditText

    /**
     * `deviceRequest` returns a pair; the second element is the JSON body describing the stored
     * secret.
     */
    private fun secret() = JSONObject(ProfileClient.deviceRequest(app, "GET", "/account/secret/stremio_addon_url").second!!)

    @Test
    fun settingsSaveEachPreferenceAndOpenParental() {
        useProfile("p-alex")
        // A row is hidden before launch, so "Restore hidden rows" later has something to clear.
        SourceFilters.setRowHidden(app, "Discovery", true)
        val s = launch<MainActivity>()
        assertTrue(screen(s), "Synced with your account." in screen(s) && "Version 0.1.0 (1) · nightly channel" in screen(s))
        // An empty add-on URL fails validation and shows the error message.
        click(s, "Save add-on URL")
        assertTrue(screen(s), "Enter a valid HTTPS add-on URL." in screen(s))
        field(s, "https://…/manifest.json").setText("https://addon.catalog.example")
        click(s, "Save add-on URL")
        // The URL is stored with "/manifest.json" appended when the entered URL lacks it.
        assertEquals("https://addon.catalog.example/manifest.json", secret().getString("value"))
        click(s, "Reset to default")
        assertTrue(screen(s), "Add-on URL reset." in screen(s) && !secret().getBoolean("present"))
        // One click cycles the quality setting from Any to 720p, which is saved as minHeight 720.
        // The auto-next toggle flips from ON to OFF.
        click(s, "Minimum quality: Any")
        click(s, "Auto-next episode: ON")
        assertTrue(screen(s), "Filters: 720p+" in screen(s) && "Auto-next episode: OFF" in screen(s))
        assertEquals(720, SourceFilters.load(app).minHeight)
        field(s, "https://…").setText("https://kodi.example:8080")
        click(s, "Save Kodi address")
        assertEquals("https://kodi.example:8080", app.getSharedPreferences("blazing", 0).getString("kodiBase", null))
        field(s, "Name").setText("Home")
        field(s, "Playlist URL").setText("https://lists.example/home.m3u")
        click(s, "Add playlist")
        assertEquals("Playlist added.", ShadowToast.getTextOfLatestToast())
        click(s, "Restore hidden rows")
        assertEquals(emptySet<String>(), SourceFilters.hiddenRows(app))
        click(s, "Parental settings")
        assertEquals("p-alex", started(s).getStringExtra(ParentalSettingsActivity.EXTRA_PROFILE_ID))
        click(s, "Ocean")
        assertEquals("ocean", ThemeManager.currentId(app))
    }

    /** Answers the PinActivity [parent] asked for by typing [pins], and hands its result back. */
    private fun pin(parent: Activity, vararg pins: String) {
        // Takes the next intent the parent started for a result, then launches the PIN screen with
        // exactly that intent.
        val ask = shadowOf(parent).nextStartedActivityForResult
        val pin = launch<PinActivity>(ask.intent)
        // Each PIN is typed and confirmed with OK in turn. Setting a PIN passes it twice, once to
        // enter it and once to confirm it.
        for (p in pins) { (find(pin.window.decorView) { it is EditText } as EditText).setText(p); click(pin, "OK") }
        // The PIN screen's result code and data go back to the parent as if the system returned
        // them, and `settle` lets the parent act on them.
        shadowOf(parent).receiveResult(ask.intent, shadowOf(pin).resultCode, shadowOf(pin).resultIntent)
        settle(parent)
    }

    @Test
    fun parentalSettingsPinGatedChangesAndDelete() {
        val p = launch<ParentalSettingsActivity>(ParentalSettingsActivity.intent(app, "p-sam"))
        assertTrue(screen(p), "Sam\nKids profile: OFF" in screen(p) && "[teen]" in screen(p))
        // Raising the limit to mature without a PIN is refused with a toast.
        click(p, "mature")
        assertEquals("Set a PIN first — adult access needs one to unlock.", ShadowToast.getTextOfLatestToast())
        click(p, "Set PIN")
        pin(p, "2468", "2468")
        // Once a PIN exists, the mature limit and the adult toggle each need it entered.
        click(p, "mature")
        pin(p, "2468")
        click(p, "Allow adult content: OFF")
        pin(p, "2468")
        assertTrue(screen(p), "[mature]" in screen(p) && "Allow adult content: ON" in screen(p) && "Change PIN" in screen(p))
        click(p, "Remove PIN")
        pin(p, "2468")
        // With the PIN removed, the kids toggle works without a prompt, and the button reads "Set
        // PIN" again.
        click(p, "Kids profile: OFF")
        assertTrue(screen(p), "Kids profile: ON" in screen(p) && "Set PIN" in screen(p))
        click(p, "Delete profile")
        // Deleting finishes the screen with RESULT_OK, and the profile no longer appears in the
        // server's list.
        assertTrue(p.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(p).resultCode)
        assertTrue((ProfileClient.listProfiles(app) as ProfileClient.ListResult.Ok).profiles.none { it.id == "p-sam" })
    }
}
