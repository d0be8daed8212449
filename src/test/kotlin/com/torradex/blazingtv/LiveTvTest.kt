/*
 * Covers the live TV home screen and the programme guide. The home screen starts offline and is
 * retried. After that its rows and the now-playing text on channel cards are checked, and a card
 * starts live playback. Rows must not be added twice when the activity is paused and resumed
 * during loading. In the guide, the scroll views stay in step, and tapping a programme slot plays
 * its channel.
 */
package com.torradex.blazingtv

import androidx.leanback.widget.ListRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class LiveTvTest : AppTest() {
    @Test
    fun channelsByGroupWithWhatIsOnThenPlayAndRetry() {
        // Launching offline leaves only a retry card. Tapping it and settling loads the groups
        // once the network is back.
        val live = offline { launch<LiveTvActivity>() }
        card(live, "Try again").performClick()
        settle(live)
        assertTrue(screen(live), screen(live).startsWith("Guide\nSports\nNews\nKids\nMovies\n"))
        // The expected text comes from the same client the screen uses, so the check doesn't
        // depend on the current time.
        val now = LiveClient.now(app, listOf("northgate-sports"))["northgate-sports"]!!.title
        // A channel card shows its current programme after a dot marker.
        assertEquals("●  $now", card(live, "Northgate Sports").contentText)
        card(live, "Northgate Sports").performClick()
        settle(live)
        val play = started(live)
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        assertEquals("https://media-host.example/media/clip.mp4", play.getStringExtra(PlayerActivity.EXTRA_URL))
        assertTrue(play.getBooleanExtra(PlayerActivity.EXTRA_LIVE, false))
        // Leaving and coming back while the groups load gives one set of rows, not two.
        val again = Robolectric.buildActivity(LiveTvActivity::class.java).setup().pause().resume().get().also { settle(it) }
        // The activity must host exactly one fragment; `single()` fails if a duplicate fragment
        // was added on resume.
        val rows = (again.supportFragmentManager.fragments.single() as LiveTvFragment).adapter
        assertEquals(listOf("Guide", "Sports", "News", "Kids", "Movies"), (0 until rows.size()).map { (rows[it] as ListRow).headerItem.name })
    }

    @Test
    fun guideGridSlotPlaysItsChannel() {
        val live = launch<LiveTvActivity>()
        card(live, "Guide").performClick()
        val guide = launch<GuideActivity>(started(live))
        assertTrue(screen(guide), "Harbor News 24\nNorthgate Sports\nKids Cove\n" in screen(guide))
        val scrolls = ArrayList<GuideHorizontalScrollView>()
        // `find` is used as a visitor here: the lambda collects every guide scroll view and
        // returns false so the walk goes on.
        find(guide.window.decorView) { if (it is GuideHorizontalScrollView) scrolls += it; false }
        // Scrolling one guide row moves the other to the same x offset, so the grid stays aligned.
        scrolls[1].scrollTo(300, 0)
        assertEquals(300, scrolls[0].scrollX)
        // The slot is found by the title of the programme now on, which opens that channel in the
        // player.
        click(guide, LiveClient.now(app, listOf("northgate-sports"))["northgate-sports"]!!.title)
        val play = started(guide)
        assertEquals("Northgate Sports", play.getStringExtra("name"))
        assertTrue(play.getBooleanExtra(PlayerActivity.EXTRA_LIVE, false))
    }
}
