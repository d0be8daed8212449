/*
 * A leanback search screen that serves as its own result provider, so every row it shows lives in
 * one shared adapter. While fewer than two characters are typed it shows genre browse rows,
 * fetched one after another from Cinemeta. Longer queries cancel browsing and, after a 300 ms
 * pause, either post to an AI endpoint or fetch movies, series and MrWorldPremiere results in
 * parallel. Each path first shows a placeholder row, swaps it out when the first non-empty row
 * arrives, and falls back to a message row. The flag browseShown and the two jobs decide which
 * mode owns the adapter.
 */
package com.torradex.blazingtv

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Request code that ties the microphone permission answer back to onRequestPermissionsResult.
 */
private const val REQ_MIC = 4711

/** In-app title search, with genre browse rows while nothing is searched. */
class SearchFrag : SearchSupportFragment(), SearchSupportFragment.SearchResultProvider {
    // When set, queries go to the AI search endpoint instead of the regular search.
    var aiSearchEnabled = false

    /**
     * Holds the rows this fragment shows, with no zoom and no focus dimming on focused cards.
     */
    private val results = ArrayObjectAdapter(ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false))
    private val cardPresenter = CardPresenter()
    /**
     * Cancelled but never set back to null, so after the first search it stays set and onResume no
     * longer reloads the browse rows.
     */
    private var searchJob: Job? = null
    private var browseJob: Job? = null
    /** Whether the genre browse rows are showing. */
    private var browseShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSearchResultProvider(this)
        setOnItemViewClickedListener { _, item, _, _ ->
            // Placeholder and state tiles are UI only.
            val m = item as AddonClient.Meta
            // State tiles come from addMessageRow and loading tiles from addLoadingRow, so neither
            // opens details.
            if (m.type == "state" || m.id.startsWith(HomeFragment.LOADING_ID_PREFIX)) return@setOnItemViewClickedListener
            startActivity(DetailActivity.intent(requireContext(), m))
        }
        // Voice search needs the microphone, so ask up front; the result comes back to this fragment.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The grant or denial arrives in onRequestPermissionsResult below.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only a granted microphone request is handled here, and any other request code goes to
        // super.
        if (requestCode == REQ_MIC && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            // Passing null clears any custom speech callback, so the fragment's built-in
            // recognizer handles voice input.
            setSpeechRecognitionCallback(null)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /** Shows the browse rows unless they or a search's results are already showing. */
    override fun onResume() {
        super.onResume()
        // Search results stay on screen when returning to the fragment: once a search has run,
        // only a short query brings the browse rows back.
        if (!browseShown && searchJob == null) showBrowse()
    }

    /**
     * Leanback reads the rows to display from this adapter.
     */
    override fun getResultsAdapter(): ObjectAdapter = results

    /**
     * Runs on every keystroke; runSearch cancels the earlier job and waits before fetching, which
     * spaces out the requests.
     */
    override fun onQueryTextChange(newQuery: String): Boolean { runSearch(newQuery); return true }
    override fun onQueryTextSubmit(query: String): Boolean { runSearch(query); return true }

    /** Nothing typed yet: one Cinemeta row per genre, added as they arrive. */
    private fun showBrowse() {
        // Cancels an earlier browse so two loops never append rows to the same adapter.
        browseJob?.cancel()
        browseShown = true
        results.clear()
        // The placeholder stays until the first genre that returns visible titles.
        addLoadingRow("Browse")
        browseJob = lifecycleScope.launch {
            var any = false
            // Genres are fetched one after another, so rows appear in BROWSE order, each as soon
            // as it loads.
            for ((type, genre) in BROWSE) {
                val loaded = withContext(Dispatchers.IO) {
                    AddonClient.catalog(Catalogs.CINEMETA, type, "top/genre=$genre")
                }
                // Titles are capped at MAX_PER_ROW before the rating filter, so a row can hold
                // fewer than 20.
                val metas = RatingClient.visibleTo(ProfileClient.activeProfile?.maxRating, loaded.take(MAX_PER_ROW))
                if (metas.isEmpty()) continue
                // The first non-empty row clears the loading placeholder; later rows are only
                // appended.
                if (!any) { results.clear(); any = true }
                val row = ArrayObjectAdapter(cardPresenter).apply { metas.forEach { add(it) } }
                // For example, ("movie", "Action") gives "Action" and ("series", "Drama") gives
                // "Drama Series".
                val title = if (type == "movie") genre else "$genre Series"
                results.add(ListRow(HeaderItem(title), row))
            }
            // Reached when every genre came back empty after filtering.
            if (!any) {
                results.clear()
                addMessageRow("Browse", "Categories could not load", "Check the network and try again.")
            }
        }
    }

    private fun runSearch(query: String) {
        searchJob?.cancel()
        // For example, "a" or "" cancels any pending search and shows the browse rows only if they
        // are not already up.
        if (query.length < 2) { if (!browseShown) showBrowse(); return }
        // Stops the browse loop so it cannot append genre rows under the search results.
        browseJob?.cancel()  // typed search wins over browse sections
        browseShown = false
        results.clear()
        addLoadingRow("Search")
        searchJob = lifecycleScope.launch {
            // Debounce typing.
            delay(300)
            // AI mode: the server's AI search endpoint returns ready-to-show titles.
            if (aiSearchEnabled) {
                // Trailing slashes are removed so the path join below never gives a double slash.
                val server = "https://ai-search.example".trimEnd('/')
                val body = JSONObject().put("query", query)
                val ai = withContext(Dispatchers.IO) {
                    // A null response becomes an empty list and leads to the "No results" row.
                    Net.postJson("$server/api/ai-search", body)?.let { raw ->
                        try {
                            val arr = JSONArray(raw)
                            (0 until arr.length()).map { i ->
                                val o = arr.getJSONObject(i)
                                // A missing type defaults to "movie", and a blank poster becomes
                                // null.
                                AddonClient.Meta(
                                    id = o.optString("imdbId"), type = o.optString("type", "movie"),
                                    name = o.optString("title"), poster = o.optString("poster").ifBlank { null },
                                )
                            }
                        } catch (e: Exception) {
                            // A malformed reply looks the same to the user as a search with no
                            // hits.
                            emptyList()
                        }
                    } ?: emptyList()
                }
                // Removes the loading placeholder before the AI row or the message row is added.
                results.clear()
                if (ai.isNotEmpty()) {
                    val row = ArrayObjectAdapter(cardPresenter).apply { ai.forEach { add(it) } }
                    results.add(ListRow(HeaderItem("AI Results"), row))
                } else addMessageRow("AI Search", "No results", "Try a different query.")
                // The AI result replaces the regular search entirely.
                return@launch
            }
            // Regular search: movies and series in parallel, plus MrWorldPremiere on the configured addon.
            val ourBase = AddonClient.base(AddonConfig.current(requireContext()))
            val typedJobs = listOf("movie", "series").map { type ->
                async(Dispatchers.IO) { type to AddonClient.searchEnriched(type, query) }
            }
            // Runs alongside the typed searches but is awaited after their rows are added, so its
            // row always comes last.
            val ourJob = async(Dispatchers.IO) { AddonClient.mrWorldPremiereSearch(ourBase, query) }
            // Awaited in list order, so the Movies row comes before the Series row.
            val groups = typedJobs.map { it.await() }
            var any = false
            for ((type, metas) in groups) {
                val shown = RatingClient.visibleTo(ProfileClient.activeProfile?.maxRating, metas.take(MAX_PER_ROW))
                if (shown.isEmpty()) continue
                if (!any) { results.clear(); any = true }
                val row = ArrayObjectAdapter(cardPresenter).apply { shown.forEach { add(it) } }
                results.add(ListRow(HeaderItem(if (type == "movie") "Movies" else "Series"), row))
            }
            val ourShown = RatingClient.visibleTo(ProfileClient.activeProfile?.maxRating, ourJob.await().take(MAX_PER_ROW))
            if (ourShown.isNotEmpty()) {
                // If neither typed row was shown, the loading placeholder is still there and is
                // cleared here.
                if (!any) results.clear()
                val row = ArrayObjectAdapter(cardPresenter).apply { ourShown.forEach { add(it) } }
                results.add(ListRow(HeaderItem("MrWorldPremiere"), row))
                any = true
            }
            if (!any) {
                results.clear()
                addMessageRow("Search", "No matches", "Try a shorter title or a different spelling.")
            }
        }
    }

    private fun addLoadingRow(title: String) {
        val adapter = ArrayObjectAdapter(cardPresenter)
        // Four placeholder tiles, and the index keeps their ids distinct.
        repeat(4) { index ->
            adapter.add(AddonClient.Meta("__loading__:search:$index", "loading", "", null))
        }
        results.add(ListRow(HeaderItem(title), adapter))
    }

    private fun addMessageRow(title: String, message: String, detail: String) {
        val adapter = ArrayObjectAdapter(cardPresenter).apply {
            // A single tile whose "state" type makes the click listener ignore it.
            add(AddonClient.Meta("__state__", "state", message, null, description = detail))
        }
        results.add(ListRow(HeaderItem(title), adapter))
    }

    private companion object {
        /**
         * Cap applied to each row before the rating filter, in both browse and search.
         */
        const val MAX_PER_ROW = 20
        /** (type, Cinemeta genre) pairs shown as browse rows. */
        val BROWSE = listOf(
            "movie" to "Action",
            "movie" to "Comedy",
            "movie" to "Horror",
            "series" to "Drama",
            "movie" to "Sci-Fi",
            "series" to "Comedy",
            "movie" to "Animation",
            "movie" to "Documentary",
        )
    }
}
