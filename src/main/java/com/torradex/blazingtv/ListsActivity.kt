/*
 * Shows the active profile's library as one horizontal row of cards per list, and rebuilds the
 * whole screen every time it resumes. onCreate only builds the empty scrolling column. load clears
 * that column, adds the title and a status line, and fetches the lists off the main thread. It
 * then shows a failure with a retry button, an empty-library message, or one row per list through
 * addRow. A card's MENU key calls remove, which runs load again on success, so the rows always
 * match ListsClient's latest answer.
 */
package com.torradex.blazingtv

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Library: the active profile's watchlist, collection and watched rows. MENU on a card removes it. */
class ListsActivity : AppCompatActivity() {
    /**
     * Column that load empties and refills; it is created in onCreate, so load must not run before
     * onCreate.
     */
    private lateinit var root: LinearLayout
    /**
     * One presenter creates and binds every card view in every row.
     */
    private val presenter = CardPresenter()
    /**
     * Row headings and toast names, keyed by the ListsClient list names.
     */
    private val titles = mapOf(
        ListsClient.WATCHLIST to "Watchlist", ListsClient.COLLECTION to "Collection", ListsClient.WATCHED to "Watched",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is given in density pixels: at a density of 2.0, dp(48) gives 96 px, and
            // toInt drops any fraction.
            setPadding(dp(48), dp(28), dp(48), dp(56))
        }
        setContentView(ScrollView(this).apply {
            UiKit.styleScreen(this); isVerticalScrollBarEnabled = false; addView(root)
        })
    }

    // Reloaded on resume so changes made on a detail screen show.
    override fun onResume() {
        super.onResume()
        load()
    }

    /**
     * Holds the fetch started by the latest load so the next load can cancel it; it is null before
     * the first load.
     */
    private var loadJob: Job? = null

    private fun load() {
        root.removeAllViews()
        root.addView(TextView(this).apply { text = "Library"; UiKit.styleScreenTitle(this) })
        val state = TextView(this).apply { setPadding(0, dp(16), 0, dp(8)) }
        root.addView(state)
        // Without an active profile nothing is fetched, and the screen stops at this message.
        if (ProfileClient.activeProfile == null) {
            state.text = "Choose a profile on the home screen to see its library."
            UiKit.styleState(state, UiKit.State.EMPTY)
            return
        }
        state.text = "Loading your library…"
        UiKit.styleState(state, UiKit.State.LOADING)
        // A new load cancels the one still running, so its rows are not added twice.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            // ListsClient.load runs on the IO dispatcher; a null result means the library could
            // not be fetched.
            val snap = withContext(Dispatchers.IO) { ListsClient.load(this@ListsActivity) }
            when {
                snap == null -> {
                    state.text = "Couldn't load your library."
                    UiKit.styleState(state, UiKit.State.ERROR)
                    val retry = Button(this@ListsActivity).apply {
                        text = "Try again"; UiKit.styleButton(this, UiKit.Tone.PRIMARY)
                        // Retry runs the whole load again, which also removes this button with the
                        // rest of the column.
                        setOnClickListener { load() }
                    }
                    root.addView(retry)
                    // Focus moves to the retry button so the remote's OK press reaches it straight
                    // away.
                    retry.requestFocus()
                }
                snap.total == 0 -> {
                    state.text = "Your library is empty. Add titles from their detail page."
                    UiKit.styleState(state, UiKit.State.EMPTY)
                }
                else -> {
                    state.text = "Press MENU on a title to remove it."
                    UiKit.styleMeta(state)
                    // Rows follow the order of LIST_NAMES, and addRow skips lists with no items,
                    // so only non-empty lists get a heading.
                    for (list in ListsClient.LIST_NAMES) addRow(list, snap.items(list))
                }
            }
        }
    }

    private fun addRow(list: String, items: List<ListsClient.Item>) {
        if (items.isEmpty()) return
        root.addView(TextView(this).apply {
            text = "${titles[list]} (${items.size})"; UiKit.styleSectionTitle(this); setPadding(0, dp(20), 0, dp(10))
        })
        // The leanback cards need the Leanback theme's card styles.
        val row = LinearLayout(ContextThemeWrapper(this, R.style.Theme_BlazingTV_Leanback))
        for (item in items) {
            val meta = item.asMeta()
            // Each item gets a fresh view holder, bound with the item's metadata before its
            // listeners are attached.
            val vh = presenter.onCreateViewHolder(row)
            presenter.onBindViewHolder(vh, meta)
            // OK opens the title's detail page, and onResume reloads the library when the user
            // comes back.
            vh.view.setOnClickListener { startActivity(DetailActivity.intent(this, meta)) }
            // MENU is consumed on both press and release, so the system does not act on it; the
            // removal runs only once, on release.
            vh.view.setOnKeyListener { _, code, ev ->
                if (code == KeyEvent.KEYCODE_MENU && ev.action == KeyEvent.ACTION_UP) remove(list, meta)
                code == KeyEvent.KEYCODE_MENU
            }
            // Each card gets a 16 dp gap on its right.
            row.addView(vh.view, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { rightMargin = dp(16) })
        }
        root.addView(HorizontalScrollView(this).apply {
            // clipChildren is off so card drawing that reaches past the row's bounds is not cut
            // off.
            isHorizontalScrollBarEnabled = false; clipChildren = false; addView(row)
        })
    }

    private fun remove(list: String, meta: AddonClient.Meta) {
        // This launch is not tracked in loadJob; only the load that follows it cancels an earlier
        // fetch.
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) { ListsClient.remove(this@ListsActivity, list, meta.id) }
            Toast.makeText(this@ListsActivity,
                if (ok) "Removed ${meta.name} from ${titles[list]}." else "Couldn't remove ${meta.name}.",
                Toast.LENGTH_SHORT).show()
            // A failed removal leaves the rows as they are; a successful one rebuilds the whole
            // screen.
            if (ok) load()
        }
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
