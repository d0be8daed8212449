/*
 * Walks through roadmaps, manga, anime browsing and the device-admin receiver declaration. Each
 * screen test launches an activity and checks the text shown. It follows one tap, reads the intent
 * that was started, and relaunches from that intent to reach the next screen. The last test checks
 * only the manifest entries resolved by the package manager, not any running code.
 */
package com.torradex.blazingtv

import android.Manifest
import android.app.admin.DeviceAdminInfo
import android.app.admin.DeviceAdminReceiver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MoreScreensTest : AppTest() {
    @Test
    fun roadmapsListFranchisesShowChaptersWithPostersAndOpenAnEntry() {
        val maps = launch<RoadmapsActivity>(RoadmapsActivity.intent(app))
        has(maps, "2 franchises", "The Copper Saga", "3 titles  ·  2 chapters", "Family Nights")
        click(maps, "The Copper Saga")
        has(maps, "Origins", "Start here", "Aftermath", "Harbor Lights", "The Copper Meridian")
        // The poster is the ImageView next to the title's label, found within their shared parent.
        val poster = find(view(maps, "Harbor Lights").parent as View) { it is ImageView } as ImageView
        val served = BitmapFactory.decodeFile("stubs/data/img/poster-tt9100001.png")
        // The loaded bitmap is matched to the stub image by size, which shows that the served file
        // was decoded and shown.
        assertEquals(served.width to served.height, (poster.drawable as BitmapDrawable).bitmap.let { it.width to it.height })

        click(maps, "Harbor Lights")
        val detail = started(maps)
        assertEquals(DetailActivity::class.java.name, detail.component?.className)
        assertEquals("tt9100001", detail.getStringExtra("id"))
        assertEquals("series", detail.getStringExtra("type"))
    }

    @Test
    fun mangaDiscoversSearchesListsChaptersAndReadsPages() {
        useProfile("p-kids")
        // The kids profile gets a blocking message instead of the manga catalogue.
        has(launch<MangaActivity>(MangaActivity.browseIntent(app)), "Manga isn't available on this profile.")

        useProfile("p-alex")
        val manga = launch<MangaActivity>(MangaActivity.browseIntent(app))
        has(manga, "Popular", "Latest", "The Lighthouse Cartographer\n2021 · ongoing · Ch. 3")
        (find(manga.window.decorView) { it is EditText } as EditText).setText("kitchen")
        (find(manga.window.decorView) { it is Button && it.text == "Search" } as Button).performClick()
        settle(manga)
        has(manga, "Results for “kitchen”", "Midnight Kitchen Spirits")
        // The search results replace the browse rows, so titles from the earlier view are gone.
        assertFalse("Lighthouse" in screen(manga))

        click(manga, "Midnight Kitchen Spirits")
        val chapters = launch<MangaActivity>(started(manga))
        has(chapters, "Midnight Kitchen Spirits", "Chapter 1\nBroth · 2 pages", "Chapter 2\nEmber · 1 pages")
        click(chapters, "Chapter 1")

        val reader = launch<MangaActivity>(started(chapters))
        val counter = reader.findViewById<TextView>(R.id.pageCounter)!!
        assertEquals("1 / 2", counter.text.toString())
        assertEquals(View.GONE, reader.findViewById<View>(R.id.loadingLayout)!!.visibility)
        assertTrue(reader.findViewById<ImageView>(R.id.viewPager)!!.drawable is BitmapDrawable)
        press(reader, KeyEvent.KEYCODE_DPAD_RIGHT)
        // Right on the last page leaves the counter at 2 / 2, and left goes back, so paging is
        // clamped to the chapter's range.
        assertEquals("2 / 2", counter.text.toString())
        press(reader, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("2 / 2", counter.text.toString())
        press(reader, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("1 / 2", counter.text.toString())
    }

    @Test
    fun animeBrowseShowsAnimeRowsAndACardOpensItsDetail() {
        val anime = launch<BrowseActivity>(NavBarView.animeIntent(app))
        has(anime, NavBarView.ANIME_LABEL, "New Anime", "Starfall Academy")
        // The anime entry shows only anime rows, never the general movie rows.
        assertFalse("New Movies" in screen(anime))
        click(anime, "Starfall Academy")
        val detail = started(anime)
        assertEquals(DetailActivity::class.java.name, detail.component?.className)
        assertEquals("Starfall Academy", detail.getStringExtra("name"))
        assertEquals("anime", detail.getStringExtra("type"))
    }

    @Test
    fun deviceAdminReceiverIsDeclaredWithItsPolicies() {
        // The query for the device-admin enable action is limited to this package. `single()`
        // asserts there is exactly one such receiver.
        val found = app.packageManager.queryBroadcastReceivers(
            Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.packageName), PackageManager.GET_META_DATA,
        ).single()
        assertEquals(AgentAdminReceiver.component(app).className, found.activityInfo.name)
        // The receiver requires BIND_DEVICE_ADMIN, so only the system can bind to it.
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, found.activityInfo.permission)
        assertEquals(R.xml.device_admin, found.activityInfo.metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA))
        // Building DeviceAdminInfo parses the referenced policy XML, so this also fails if that
        // metadata can't be read.
        assertEquals(AgentAdminReceiver.component(app), DeviceAdminInfo(app, found).component)
    }
}
