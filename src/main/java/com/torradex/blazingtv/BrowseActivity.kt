package com.torradex.blazingtv

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Catalog rows of one type, extra "browseType" ("anime", "series", ...). Hosts [BrowseFrag]. */
class BrowseActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, BrowseFrag()).commit()
        }
    }
}

class BrowseFrag : BrowseSupportFragment() {
    private val rowsAdapter = ArrayObjectAdapter(CardRowPresenter())
    private val cardPresenter = CardPresenter()
    private val animeIds = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val type = requireActivity().intent.getStringExtra("browseType") ?: "series"
        title = if (type == NavBarView.ANIME_TYPE) NavBarView.ANIME_LABEL else "TV Shows"
        headersState = HEADERS_DISABLED
        brandColor = Colors.BG_RAISED
        adapter = rowsAdapter
        setOnItemViewClickedListener { _, item, _, _ ->
            val m = item as AddonClient.Meta
            if (m.type == "state") return@setOnItemViewClickedListener
            lifecycleScope.launch {
                val meta = if (m.id in animeIds) withContext(Dispatchers.IO) { AnimeContent.hydrate(m) } else m
                startActivity(DetailActivity.intent(requireContext(), meta))
            }
        }
        load(type)
    }

    private fun load(type: String) {
        val rows = Catalogs.rows(addonBase(requireContext())).filter { it.type == type || type == "anime" && it.id.contains("anime") }
        lifecycleScope.launch {
            for (row in rows) {
                val loaded = withContext(Dispatchers.IO) { Catalogs.load(row) }
                val items = RatingClient.visibleTo(ProfileClient.activeProfile?.maxRating, loaded)
                if (items.isEmpty()) continue
                if (row.type == "anime" || row.id.contains("anime")) animeIds += items.map { it.id }
                val cards = ArrayObjectAdapter(cardPresenter).apply { items.forEach { add(it) } }
                rowsAdapter.add(ListRow(HeaderItem(row.title), cards))
            }
            if (rowsAdapter.size() == 0) {
                val note = AddonClient.Meta("state:browse", "state", "Nothing here", null,
                    description = "These catalogs could not load.")
                rowsAdapter.add(ListRow(HeaderItem(title?.toString()), ArrayObjectAdapter(cardPresenter).apply { add(note) }))
            }
        }
    }
}
