/*
 * Robolectric tests of SearchActivity, driven by setting the text of its EditText and reading the
 * header names of SearchFrag's result rows. They cover genre rows for an empty or one-letter
 * query, title rows as you type, the AI toggle, the microphone request and opening a result.
 */
package com.torradex.blazingtv

import android.Manifest
import android.widget.EditText
import androidx.leanback.widget.ListRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SearchTest : AppTest() {
    private fun type(s: SearchActivity, text: String) {
        (find(s.window.decorView) { it is EditText } as EditText).setText(text)
        settle(s)
    }

    private fun rows(s: SearchActivity): List<String> {
        // single() fails unless SearchFrag is the only fragment.
        val results = (s.supportFragmentManager.fragments.single() as SearchFrag).resultsAdapter
        return (0 until results.size()).map { (results.get(it) as ListRow).headerItem.name }
    }

    @Test
    fun genreRowsThenTitleSearchAsYouType() {
        val s = launch<SearchActivity>()
        assertEquals(
            listOf("Action", "Comedy", "Horror", "Drama Series", "Sci-Fi", "Comedy Series", "Animation", "Documentary"),
            rows(s),
        )
        type(s, "copper")
        assertEquals(listOf("Movies"), rows(s))
        assertTrue(screen(s), "The Copper Meridian" in screen(s))
        type(s, "harbor")
        assertEquals(listOf("Series"), rows(s))
        // A one-letter query brings the genre rows back.
        type(s, "h")
        assertEquals("Action", rows(s).first())
    }

    @Test
    fun aiSearchToggleSendsQueriesToTheAiService() {
        val s = launch<SearchActivity>()
        click(s, "AI Search: OFF")
        assertTrue(screen(s), "AI Search: ON" in screen(s))
        type(s, "lighthouse mystery show")
        // With AI on, results come in a single AI Results row instead of Movies or Series.
        assertEquals(listOf("AI Results"), rows(s))
        assertTrue(screen(s), "Harbor Lights" in screen(s))
    }

    @Test
    fun voiceSearchAsksForTheMicrophone() {
        val s = launch<SearchActivity>()
        // RECORD_AUDIO is requested as soon as the screen opens, with no key pressed.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(s).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun aResultOpensItsDetail() {
        val c = Robolectric.buildActivity(SearchActivity::class.java).setup()
        val s = c.get().also { settle(it) }
        type(s, "lanterns")
        click(s, "Lanterns Over Kells")
        val i = started(s)
        assertEquals(DetailActivity::class.java.name, i.component?.className)
        assertEquals("tt9000002", i.getStringExtra("id"))
        assertEquals("Lanterns Over Kells", i.getStringExtra("name"))
        // After leaving and coming back, the last query's rows are still shown.
        c.pause().stop().restart().start().resume(); settle(s)
        assertEquals(listOf("Movies"), rows(s))
    }
}
