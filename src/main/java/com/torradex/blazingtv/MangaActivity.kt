/*
 * One activity class serves three manga screens, chosen in onCreate from the intent. A chapter id
 * opens the full-screen page reader, a manga id lists that manga's readable chapters, and no id
 * shows search with popular and latest lists. Each list row starts a new instance of this activity
 * with the next id, so BACK walks up through the levels. Every level checks the profile gate
 * first. Network calls run on the IO dispatcher, and the views they fill are created before each
 * call, so the order of views in container and results matters to the code that later removes or
 * focuses them.
 */
package com.torradex.blazingtv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manga: discover (popular and latest) and search, a manga's readable chapters,
 * and the page reader. Each level is its own instance, picked by the intent's extras.
 */
class MangaActivity : AppCompatActivity() {

    /**
     * Column of the list screens: index 0 is always the heading, and index 1 holds the loading
     * state while chapters load.
     */
    private lateinit var container: LinearLayout
    /**
     * Holder below the search bar whose contents switch between loading, error and results; only
     * browse creates it.
     */
    private lateinit var results: LinearLayout
    /**
     * The reader views below are bound only in reader mode; the list screens never touch them.
     */
    private lateinit var pager: ImageView
    private lateinit var counter: TextView
    private lateinit var loading: View
    private lateinit var statusText: TextView
    /**
     * Pages of the open chapter. The list stays empty on list screens, which is how onKeyDown
     * tells the modes apart.
     */
    private var pages: List<String> = emptyList()
    /**
     * Index of the page being shown or loaded.
     */
    private var page = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val chapterId = intent.getStringExtra(EXTRA_CHAPTER)
        // Reader mode returns before the list layout is built. A chapter id on a profile that
        // fails the gate falls through to the list screen, which then shows the unavailable
        // message.
        if (chapterId != null && allowed()) return reader(chapterId)
        container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(48), dp(28), dp(48), dp(28))
        }
        setContentView(ScrollView(this).apply {
            UiKit.styleScreen(this)
            clipToPadding = false
            setPadding(0, 0, 0, dp(56))
            isVerticalScrollBarEnabled = false
            addView(container, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        })
        // The heading must be added first, because chapters relies on it sitting at index 0.
        heading(intent.getStringExtra(EXTRA_TITLE) ?: "Manga")
        val mangaId = intent.getStringExtra(EXTRA_MANGA)
        when {
            !allowed() -> state("Manga isn't available on this profile.", UiKit.State.EMPTY)
            mangaId != null -> chapters(mangaId)
            else -> browse()
        }
    }

    // The gate of HomeFragment's Manga card: an active, non-kids profile allowed "mature".
    private fun allowed() = ProfileClient.activeProfile?.let {
        // Kids profiles are always refused, whatever their rating.
        !it.isKids && ProfileClient.ratingAllowed(it.maxRating, "mature")
    } ?: false

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun heading(text: String, into: LinearLayout = container, section: Boolean = false) =
        into.addView(TextView(this).apply {
            this.text = text
            if (section) UiKit.styleSectionTitle(this) else UiKit.styleScreenTitle(this, true)
            setPadding(0, dp(16), 0, dp(8))
        })

    private fun state(text: String, s: UiKit.State, into: LinearLayout = container) =
        into.addView(TextView(this).apply { this.text = text; UiKit.styleState(this, s) })

    private fun row(into: LinearLayout, label: String, sub: String?, onClick: () -> Unit) =
        into.addView(Button(this).apply {
            // A null or blank sub gives a one-line label; otherwise the sub goes on a second line.
            text = if (sub.isNullOrBlank()) label else "$label\n$sub"
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            UiKit.styleButton(this)
            setOnClickListener { onClick() }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })

    private fun browse() {
        val input = EditText(this).apply {
            hint = "Search manga"
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            UiKit.styleInput(this)
        }
        val search = Button(this).apply { text = "Search"; UiKit.styleButton(this, UiKit.Tone.PRIMARY) }
        container.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(input, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(search, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = dp(12) })
        })
        results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        container.addView(results)
        // Blank or whitespace-only queries are ignored.
        val run = { input.text.toString().trim().let { if (it.isNotEmpty()) search(it) } }
        search.setOnClickListener { run() }
        // Any editor action, not only Search, starts a search, and the action is consumed.
        input.setOnEditorActionListener { _, _, _ -> run(); true }
        state("Loading manga…", UiKit.State.LOADING, results)
        lifecycleScope.launch {
            val d = withContext(Dispatchers.IO) { MangaClient.discover() }
            results.removeAllViews()
            // On failure the error is shown in results, and the search bar stays usable.
            if (d == null) return@launch state("Couldn't load manga right now.", UiKit.State.ERROR, results)
            mangaSection("Popular", d.popular)
            mangaSection("Latest", d.latest)
        }
    }

    private fun search(q: String) {
        results.removeAllViews()
        state("Searching…", UiKit.State.LOADING, results)
        lifecycleScope.launch {
            // Asks for at most 30 results; an empty list is treated as no match.
            val found = withContext(Dispatchers.IO) { MangaClient.search(q, 30) }
            results.removeAllViews()
            if (found.isEmpty()) state("No manga found for “$q”.", UiKit.State.EMPTY, results)
            else mangaSection("Results for “$q”", found)
        }
    }

    private fun mangaSection(title: String, list: List<MangaClient.Manga>) {
        // An empty list adds nothing, not even a heading, so an empty Popular or Latest list
        // simply does not appear.
        if (list.isEmpty()) return
        heading(title, results, section = true)
        for (m in list) {
            // Missing parts are dropped before joining: year 2019, a blank status and last chapter
            // 120 give "2019 · Ch. 120".
            val sub = listOfNotNull(m.year?.toString(), m.status.ifBlank { null },
                m.lastChapter?.let { "Ch. $it" }).joinToString(" · ")
            row(results, m.title, sub) {
                startActivity(Intent(this, MangaActivity::class.java)
                    .putExtra(EXTRA_MANGA, m.id).putExtra(EXTRA_TITLE, m.title))
            }
        }
    }

    private fun chapters(mangaId: String) {
        state("Loading chapters…", UiKit.State.LOADING)
        lifecycleScope.launch {
            // Only readable chapters are kept; the others are filtered out before the emptiness
            // check.
            val list = withContext(Dispatchers.IO) { MangaClient.chapters(mangaId) }.filter { it.readable }
            // Removes the loading state added above, which sits at index 1 just after the heading.
            container.removeViewAt(1)
            if (list.isEmpty()) return@launch state("No readable chapters.", UiKit.State.EMPTY)
            for (c in list) {
                // A blank chapter title is dropped, leaving only the page count, such as "12
                // pages".
                row(container, "Chapter ${c.number}", listOf(c.title, "${c.pages} pages")
                    .filter { it.isNotBlank() }.joinToString(" · ")) {
                    startActivity(Intent(this@MangaActivity, MangaActivity::class.java)
                        .putExtra(EXTRA_CHAPTER, c.id).putExtra(EXTRA_TITLE, "Chapter ${c.number}"))
                }
            }
            // Focus goes to the first chapter row so the D-pad starts at the top of the list.
            container.getChildAt(1).requestFocus()
        }
    }

    private fun reader(chapterId: String) {
        // The reader uses an XML layout instead of the code-built column, and its views must be
        // bound before any page is shown.
        setContentView(R.layout.activity_manga_reader)
        pager = findViewById(R.id.viewPager)!!
        counter = findViewById(R.id.pageCounter)!!
        loading = findViewById(R.id.loadingLayout)!!
        statusText = findViewById(R.id.statusText)!!
        lifecycleScope.launch {
            pages = withContext(Dispatchers.IO) { MangaClient.pages(chapterId) }
            // With no pages the counter is never written, and only the status message shows.
            if (pages.isEmpty()) fail("This chapter has no pages to show.") else showPage(0)
        }
    }

    private fun showPage(i: Int) {
        // page is set before loading starts so the callbacks below can tell whether their page is
        // still the one being shown.
        page = i
        // The counter counts from 1: index 0 of 12 pages shows "1 / 12".
        counter.text = "${i + 1} / ${pages.size}"
        statusText.visibility = View.GONE
        loading.visibility = View.VISIBLE
        // Clearing the image first keeps the previous page from showing under the spinner.
        pager.setImageDrawable(null)
        // A late error or success for a page the user has already left is ignored, because page no
        // longer equals i.
        ImageLoader.into(pages[i], pager, onError = { if (page == i) fail("Couldn't load page ${i + 1}.") },
            onApplied = { if (page == i) loading.visibility = View.GONE })
    }

    private fun fail(msg: String) {
        loading.visibility = View.GONE
        statusText.text = msg
        statusText.visibility = View.VISIBLE
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val step = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> 1
            KeyEvent.KEYCODE_DPAD_LEFT -> -1
            else -> 0
        }
        // Only D-pad left and right are handled, and only in reader mode once pages exist; every
        // other key, and every key on the list screens, goes to the default handling.
        if (step == 0 || pages.isEmpty()) return super.onKeyDown(keyCode, event)
        // A step out of range is consumed without moving: on the last of 12 pages, right tries
        // index 12, which is outside 0..11.
        if (page + step in pages.indices) showPage(page + step)
        return true
    }

    companion object {
        private const val EXTRA_MANGA = "mangaId"
        private const val EXTRA_CHAPTER = "chapterId"
        private const val EXTRA_TITLE = "title"

        /**
         * Opens the browse level; the manga and chapter levels are started only from inside this
         * class.
         */
        fun browseIntent(ctx: Context) = Intent(ctx, MangaActivity::class.java)
    }
}
