/*
 * Builds a TV home screen of card rows and sends each clicked card to the screen or playback its
 * id calls for. Every resume runs loadRows, which cancels the previous build, clears the shared id
 * maps and adds placeholder rows in a fixed order. Child coroutines then fill or replace each
 * placeholder as its data arrives. Kodi and locker cards get synthetic ids that map back to
 * entries stored when the card was built, so those maps must outlive the click. Row titles the
 * user has hidden are skipped when rows are added, and hideSelectedRow records new ones for later
 * loads.
 */
package com.torradex.blazingtv

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.SearchOrbView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home rail: library, catalog, launcher and settings rows, each shown as a
 * placeholder row until its content has loaded.
 */
class HomeFragment : BrowseSupportFragment() {

    /**
     * Read on every access rather than cached, so a changed override takes effect at the next
     * loadRows. It needs an attached fragment because it calls requireContext.
     */
    private val addonBase: String get() = addonBase(requireContext())
    /**
     * Outer adapter of ListRows, set as the browse adapter in onCreate. Every placeholder, filled
     * row and removal in this class goes through it.
     */
    internal val rowsAdapter = ArrayObjectAdapter(CardRowPresenter())
    /**
     * Ids of the cards in the adult row, so openDetail can pass isAdult for them. Reset at each
     * load before that row is rebuilt.
     */
    private var adultIds = emptySet<String>()
    /**
     * The running build. loadRows cancels it first, which also cancels the row loaders launched
     * inside it, so two builds never write the same adapter.
     */
    private var rowsJob: Job? = null
    /**
     * Click routing sends ids in this set to openAnimeDetail instead of openDetail. The set is
     * cleared at the start of each load.
     */
    internal val animeIds = mutableSetOf<String>()
    /**
     * Maps kodiMetas card ids back to their entries. Ids come from the map size at insertion, so
     * clearing the map restarts them at 0.
     */
    private val kodiHomeItems = mutableMapOf<String, KodiClient.HomeEntry>()
    /**
     * Same scheme as kodiHomeItems, for locker cards built by lockerMetas.
     */
    private val lockerItems = mutableMapOf<String, StreamtapeClient.Item>()
    /**
     * One presenter shared by every inner row adapter, placeholders included.
     */
    private val cardPresenter = CardPresenter()
    /**
     * Snapshot taken at the start of each load. addRow, addLoadingRow and loadMdbListRows all
     * check titles against it.
     */
    private var hiddenRowTitles: Set<String> = emptySet()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = null
        setOnSearchClickedListener(null)
        headersState = HEADERS_DISABLED
        isHeadersTransitionOnBackEnabled = false
        brandColor = Colors.BG_RAISED
        searchAffordanceColors = SearchOrbView.Colors(Colors.ACCENT)
        adapter = rowsAdapter

        // Non-Meta items reach dwell as null through the safe cast. dwell is null before
        // onViewCreated and after onDestroyView, so focus events then do nothing.
        onItemViewSelectedListener = OnItemViewSelectedListener { _, item, _, _ ->
            dwell?.onCardFocused(item as? AddonClient.Meta)
        }
        // Every row adapter here holds AddonClient.Meta cards, and this cast depends on that.
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            val meta = item as AddonClient.Meta
            // Placeholders are matched first, so an id such as "__loading__:My Locker:3" never
            // falls through to openDetail. Reserved ids and prefixes are checked before animeIds
            // and the final openDetail fallback.
            when {
                // Loading placeholders and the MDBList state card are UI only.
                meta.id.startsWith(LOADING_ID_PREFIX) || meta.type == "state" -> Unit
                meta.id == SETTINGS_ID ->
                    startActivity(Intent(requireContext(), MainActivity::class.java))
                meta.id == LISTS_ID ->
                    startActivity(Intent(requireContext(), ListsActivity::class.java))
                meta.id == LIVE_TV_ID ->
                    startActivity(Intent(requireContext(), LiveTvActivity::class.java))
                meta.id == MANGA_ID ->
                    startActivity(MangaActivity.browseIntent(requireContext()))
                meta.id.startsWith(LOCKER_ID_PREFIX) -> playLockerItem(meta.id)
                meta.id.startsWith(EMBY_ID_PREFIX) -> playEmbyItem(meta)
                meta.id.startsWith(KODI_CONTENT_PREFIX) -> launchKodiHomeItem(meta.id)
                // The text after the prefix is passed on as the add-on id, with the card name as
                // the title.
                meta.id.startsWith(KODI_ID_PREFIX) ->
                    startActivity(KodiBrowseActivity.intent(
                        requireContext(), meta.id.removePrefix(KODI_ID_PREFIX), meta.name,
                    ))
                meta.id == ADDON_STORE_ID ->
                    startActivity(AddonStoreActivity.intent(requireContext()))
                meta.id == RETRO_ID ->
                    startActivity(RetroGamesActivity.intent(requireContext()))
                meta.id.startsWith(GAME_ID_PREFIX) ->
                    launchGame(meta.id.removePrefix(GAME_ID_PREFIX))
                meta.id in animeIds -> openAnimeDetail(meta)
                else -> openDetail(meta)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // No full-screen backdrop behind the rows.
        view.background = null
        view.findViewById<View?>(androidx.leanback.R.id.browse_frame)
            ?.setBackgroundColor(Color.TRANSPARENT)
        // The preview is created here because it needs the activity and lifecycleScope.
        // onDestroyView stops it and drops it.
        dwell = DwellPreview(requireActivity(), lifecycleScope).apply { attach() }
    }

    /**
     * Non-null only between onViewCreated and onDestroyView. onPause also stops it.
     */
    private var dwell: DwellPreview? = null

    override fun onResume() {
        super.onResume()
        // Rebuilds every row each time the screen returns, so progress, filters and hidden rows
        // are current again.
        loadRows()
    }

    override fun onPause() {
        super.onPause()
        dwell?.stop()
    }

    override fun onDestroyView() {
        dwell?.stop()
        dwell = null
        super.onDestroyView()
    }

    /**
     * Placeholders are added synchronously, in the order below, and that order is the on-screen
     * order. The loaders run later as child coroutines on the lifecycle scope's main thread and
     * use withContext(Dispatchers.IO) for their blocking work.
     */
    private fun loadRows() {
        val base = addonBase
        rowsJob?.cancel()
        rowsJob = lifecycleScope.launch {
            hiddenRowTitles = SourceFilters.hiddenRows(requireContext())
            // Everything from the previous build is cleared before any placeholder is added. Kodi
            // and locker ids therefore restart at 0 and cannot resolve to stale entries.
            rowsAdapter.clear()
            animeIds.clear()
            kodiHomeItems.clear()
            lockerItems.clear()
            adultIds = emptySet()

            val (continuePh, continueAdapter) = addLoadingRow("Continue Watching")
            launch {
                val items = withContext(Dispatchers.IO) {
                    runCatching { Progress.asMetas(requireContext()) }.getOrDefault(emptyList())
                }
                // A failed or empty read drops the placeholder. If the row is hidden, remove finds
                // nothing and setItems fills an adapter that is never shown.
                if (items.isEmpty()) rowsAdapter.remove(continuePh) else continueAdapter.setItems(items, null)
            }

            // Each Emby row gets its placeholder now. loadEmbyRows receives (title, type,
            // placeholder pair) for every row.
            val embyRows = listOf(
                Triple("Emby · Latest Movies", "movie", true),
                Triple("Emby · Latest Shows", "series", true),
                Triple("Emby · Live TV", "tv", false),
            ).map { (title, type) -> Triple(title, type, addLoadingRow(title)) }
            launch { loadEmbyRows(embyRows) }

            val (lockerPh, lockerAdapter) = addLoadingRow("My Locker")
            launch { refreshLockerRow(lockerAdapter, lockerPh) }

            // One placeholder per discovery shelf and then per catalog, each filled by its own
            // coroutine, so slow sources do not hold up the others.
            HomeDiscovery.shelves.forEach { shelf ->
                val (shelfPh, shelfAdapter) = addLoadingRow(shelf.title)
                launch { refreshShelfRow(shelfAdapter, shelfPh, shelf) }
            }
            Catalogs.rows(base).forEach { catalog ->
                val (catalogPh, catalogAdapter) = addLoadingRow(catalog.title)
                launch { refreshCatalogRow(catalog, catalogAdapter, catalogPh) }
            }
            // Only the placeholder is kept. loadMdbListRows swaps it for zero or more rows at the
            // same position.
            val (mdbPlaceholder, _) = addLoadingRow("MDBList Discovery")
            launch { loadMdbListRows(mdbPlaceholder) }

            val profile = ProfileClient.activeProfile
            // With no active profile, or a kids profile, or one not allowed "mature", no Manga row
            // is added.
            if (profile != null && !profile.isKids &&
                ProfileClient.ratingAllowed(profile.maxRating, "mature")
            ) {
                addRow("Manga", listOf(AddonClient.Meta(MANGA_ID, "manga", "Browse Manga", null, description = "Popular, recent, and English-readable manga")))
            }
            // The adapter is kept so Kodi live entries can be appended to this row further down.
            val liveTvRow = addRow("Live TV", listOf(AddonClient.Meta(LIVE_TV_ID, "livetv", "Live TV & Guide", null)))
            // Ids become, for example, "__game__:com.nvidia.geforcenow", and the click handler
            // strips the prefix again for launchGame.
            val games = listOf(
                "com.nvidia.geforcenow" to "GeForce Now",
                "gamepass.fire.tv" to "Xbox Game Pass",
            ).map { (pkg, label) ->
                AddonClient.Meta("$GAME_ID_PREFIX$pkg", "game", label, null)
            } + AddonClient.Meta(RETRO_ID, "game", "Retro Games", null)
            addRow("Games", games)
            addRow(
                "Settings",
                listOf(
                    AddonClient.Meta(SETTINGS_ID, "settings", "Settings & Updates · ${"nightly".uppercase()}", null),
                    AddonClient.Meta(ADDON_STORE_ID, "kodi", "Manage Kodi add-ons", null),
                    AddonClient.Meta(LISTS_ID, "lists", "Library", null),
                )
            )
            // Kodi work is awaited in sequence here rather than launched, so Kodi rows appear
            // after Settings and the adult row waits for them. A null add-on result skips every
            // Kodi row.
            val kodiAddons = withContext(Dispatchers.IO) { loadKodiAddons() }
            if (kodiAddons != null) {
                val kodiContent = withContext(Dispatchers.IO) { loadKodiSections(kodiAddons) }
                listOf(
                    KodiClient.HomeSection.MOVIES,
                    KodiClient.HomeSection.SERIES,
                    KodiClient.HomeSection.ANIME,
                    KodiClient.HomeSection.MUSIC,
                ).forEach { section ->
                    val items = kodiContent[section].orEmpty()
                    // Empty sections add no row. LIVE entries are never given their own row and
                    // are appended to the Live TV row instead.
                    if (items.isNotEmpty()) addRow(section.rowTitle, kodiMetas(items))
                }
                kodiMetas(kodiContent[KodiClient.HomeSection.LIVE].orEmpty())
                    .forEach(liveTvRow::add)
            }

            // This return ends only this block. Loaders launched earlier keep running as its
            // children.
            if (!ProfileClient.canShowAdult()) return@launch
            val adultCat = Catalogs.adultRow(base)
            val adult = withContext(Dispatchers.IO) { loadAdultMetas(adultCat) }
            if (adult.isNotEmpty()) {
                // The row is capped at 30 cards, and only those 30 ids are marked adult.
                val row = adult.take(30)
                adultIds = row.map(AddonClient.Meta::id).toSet()
                addRow(adultCat.title, row)
            }
        }
    }

    /**
     * Any package other than "gamepass.fire.tv" that is not installed falls back to the GeForce
     * NOW web client.
     */
    private fun launchGame(packageName: String) {
        // Without the app installed, the service's web client opens instead.
        val intent = requireContext().packageManager.getLaunchIntentForPackage(packageName)
            ?: if (packageName == "gamepass.fire.tv") CloudGamingActivity.intent(requireContext(), CloudGamingActivity.XBOX_CLOUD, "Xbox Cloud Gaming")
            else CloudGamingActivity.intent(requireContext(), CloudGamingActivity.GEFORCE_NOW, "GeForce NOW")
        startActivity(intent)
    }

    private fun openDetail(meta: AddonClient.Meta) {
        startActivity(
            DetailActivity.intent(requireContext(), meta, isAdult = meta.id in adultIds)
        )
    }

    /**
     * Hydration runs on IO first. Because it is launched on lifecycleScope, it is dropped if the
     * fragment is destroyed before it finishes.
     */
    private fun openAnimeDetail(card: AddonClient.Meta) {
        lifecycleScope.launch {
            val meta = withContext(Dispatchers.IO) { AnimeContent.hydrate(card) }
            openDetail(meta)
        }
    }

    /**
     * Each item gets an id from the map size at insertion: the first item after a load is
     * "__locker__:0", the next "__locker__:1", and numbering continues across calls until loadRows
     * clears the map.
     */
    internal fun lockerMetas(items: List<StreamtapeClient.Item>): List<AddonClient.Meta> =
        items.map { item ->
            val id = "$LOCKER_ID_PREFIX${lockerItems.size}"
            lockerItems[id] = item
            AddonClient.Meta(
                id = id,
                type = "locker",
                name = item.title ?: item.name,
                poster = item.art,
                description = listOfNotNull(StreamtapeClient.humanSize(item.size).takeIf(String::isNotBlank), item.overview ?: item.folder)
                    .joinToString(" · "),
            )
        }

    private fun playEmbyItem(meta: AddonClient.Meta) {
        val embyId = meta.id.removePrefix(EMBY_ID_PREFIX)
        // An id holding only the prefix opens nothing and shows no busy state.
        if (embyId.isBlank()) return
        // Show a busy state while the stream resolves.
        val home = activity as? HomeActivity
        home?.setBusy(true, "Opening ${meta.name}…")
        lifecycleScope.launch {
            val intent = withContext(Dispatchers.IO) {
                runCatching { EmbyClient.playbackIntent(requireContext(), embyId, meta.name) }.getOrNull()
            }
            // Busy is cleared whether resolution succeeded or failed. A failure starts nothing.
            home?.setBusy(false, "")
            if (intent != null) startActivity(intent)
        }
    }

    private fun playLockerItem(cardId: String) {
        // A card id missing from the map, for example after a reload cleared it, is ignored.
        val item = lockerItems[cardId] ?: return
        val home = activity as? HomeActivity
        home?.setBusy(true, "Opening ${item.name}…")
        lifecycleScope.launch {
            val intent = withContext(Dispatchers.IO) {
                runCatching { StreamtapeClient.playbackIntent(requireContext(), item) }.getOrNull()
            }
            home?.setBusy(false, "")
            if (intent != null) startActivity(intent)
        }
    }

    /**
     * Ids follow the same size-based scheme as lockerMetas, in kodiHomeItems.
     */
    private fun kodiMetas(entries: List<KodiClient.HomeEntry>): List<AddonClient.Meta> =
        entries.map { entry ->
            val id = "$KODI_CONTENT_PREFIX${kodiHomeItems.size}"
            kodiHomeItems[id] = entry
            val item = entry.item
            AddonClient.Meta(
                id = id,
                type = "kodi",
                name = item.label,
                poster = KodiClient.artworkUrl(requireContext(), item.thumb),
                description = item.plot,
                releaseInfo = item.year?.toString(),
            )
        }

    /**
     * An unknown card or an unparsable plugin URL does nothing. Folders open in the browser, and
     * playable items are resolved first.
     */
    private fun launchKodiHomeItem(cardId: String) {
        val entry = kodiHomeItems[cardId] ?: return
        val ref = KodiClient.parsePluginUrl(entry.item.url) ?: return
        if (entry.item.isFolder) {
            startActivity(KodiBrowseActivity.intent(
                requireContext(),
                ref.addonId,
                entry.item.label,
                ref.path,
                ref.query,
            ))
            return
        }
        lifecycleScope.launch {
            val resolved = withContext(Dispatchers.IO) { resolveKodiCandidates(ref) }
            // When nothing resolves, the item opens in the Kodi browser instead of failing
            // silently.
            if (resolved.isEmpty()) {
                startActivity(KodiBrowseActivity.intent(
                    requireContext(), ref.addonId, entry.item.label, ref.path, ref.query
                ))
            } else {
                startActivity(Intent(requireContext(), PlayerActivity::class.java)
                    .putKodiPlayback(resolved)
                    .putExtra("name", entry.item.label))
            }
        }
    }

    /**
     * The adapter is returned even when the title is hidden, so callers such as the Live TV append
     * can still write to it without a check.
     */
    private fun addRow(title: String, metas: List<AddonClient.Meta>): ArrayObjectAdapter {
        val rowAdapter = ArrayObjectAdapter(cardPresenter)
        metas.forEach(rowAdapter::add)
        if (title !in hiddenRowTitles) {
            rowsAdapter.add(ListRow(HeaderItem(title), rowAdapter))
        }
        return rowAdapter
    }

    /** Remove the currently focused home row and hide it on future loads. */
    fun hideSelectedRow(): String? {
        // Returns null when nothing valid is focused: the position is out of range, the item is
        // not a ListRow, or the header is blank. In those cases nothing is saved.
        if (selectedPosition !in 0 until rowsAdapter.size()) return null
        val row = rowsAdapter[selectedPosition] as? ListRow ?: return null
        val title = row.headerItem?.name?.takeIf(String::isNotBlank) ?: return null
        // The title is saved before removal, so the next loadRows skips the row too.
        SourceFilters.setRowHidden(requireContext(), title, true)
        rowsAdapter.remove(row)
        return title
    }

    /**
     * The pair is returned even for hidden titles, so each loader runs the same way whether or not
     * its row is on screen.
     */
    private fun addLoadingRow(title: String): Pair<ListRow, ArrayObjectAdapter> {
        val loadingRow = loadingRow(title)
        if (title !in hiddenRowTitles) {
            rowsAdapter.add(loadingRow.first)
        }
        return loadingRow
    }

    private fun loadingRow(title: String): Pair<ListRow, ArrayObjectAdapter> {
        val rowAdapter = ArrayObjectAdapter(cardPresenter)
        // Six placeholder cards so the row appears at its final height while it loads.
        repeat(6) { index ->
            rowAdapter.add(AddonClient.Meta("$LOADING_ID_PREFIX$title:$index", "loading", "", null))
        }
        return ListRow(HeaderItem(title), rowAdapter) to rowAdapter
    }

    internal suspend fun loadMdbListRows(placeholder: ListRow): Unit = coroutineScope {
        val result = withContext(Dispatchers.IO) { loadMdbListCatalog() }
        val index = rowsAdapter.indexOf(placeholder)
        // A missing placeholder, because its title is hidden or a newer load cleared the adapter,
        // means nothing is added.
        if (index < 0) return@coroutineScope
        rowsAdapter.remove(placeholder)
        // Any result other than these two leaves the section with no row at all.
        when (result) {
            is MdbListClient.Result.Unavailable ->
                if ("Discovery" !in hiddenRowTitles) {
                    rowsAdapter.add(
                        index,
                        ListRow(HeaderItem("Discovery"), ArrayObjectAdapter(cardPresenter).apply {
                            add(
                                AddonClient.Meta(
                                    id = MDBLIST_STATE_ID,
                                    type = "state",
                                    name = "MDBList unavailable",
                                    poster = null,
                                    description = result.message,
                                )
                            )
                        }),
                    )
                }
            is MdbListClient.Result.Available -> {
                // Register every discovery row first so row order is stable,
                // then hydrate them all concurrently.
                var shown = 0
                // Example: with the placeholder at 7 and three lists where the second is hidden,
                // the visible rows land at 7 and 8. The fills are children of coroutineScope, so
                // this function returns only after every row is filled.
                result.rows.map { row ->
                    val (rowPlaceholder, rowAdapter) = loadingRow(row.title)
                    if (row.title !in hiddenRowTitles) {
                        // Adding the count of rows shown so far to index keeps the MDBList rows in
                        // their listed order, starting where the placeholder stood.
                        rowsAdapter.add(index + shown++, rowPlaceholder)
                    }
                    Triple(row, rowPlaceholder, rowAdapter)
                }.forEach { (row, rowPlaceholder, rowAdapter) ->
                    launch { fillMdbListRow(row, rowAdapter, rowPlaceholder) }
                }
            }
            else -> Unit
        }
    }

    companion object {
        /**
         * Reserved card ids and prefixes that the click handler matches. They must stay distinct
         * from one another and from real catalog ids.
         */
        const val SETTINGS_ID = "__settings__"
        const val LISTS_ID = "__lists__"
        const val LIVE_TV_ID = "__livetv__"
        const val MANGA_ID = "__manga__"
        const val ADDON_STORE_ID = "__addonstore__"
        const val RETRO_ID = "__retro__"
        const val GAME_ID_PREFIX = "__game__:"
        const val KODI_ID_PREFIX = "__kodi__:"
        const val LOCKER_ID_PREFIX = "__locker__:"
        const val KODI_CONTENT_PREFIX = "__kodi_content__:"
        const val EMBY_ID_PREFIX = "__emby__:"
        const val LOADING_ID_PREFIX = "__loading__:"
        const val MDBLIST_STATE_ID = "__state__:mdblist"
    }
}

/** The add-on base: the saved "addonUrl" override, else the built-in catalog (Home, detail, browse). */
internal fun addonBase(ctx: Context): String {
    // A missing or blank "addonUrl" in the "blazing" preferences selects the built-in base. Any
    // other value goes through AddonClient.base.
    val override = ctx.getSharedPreferences("blazing", Context.MODE_PRIVATE).getString("addonUrl", null)
    return if (override.isNullOrBlank()) "https://addon.catalog.example".trimEnd('/') else AddonClient.base(override)
}
