package com.torradex.blazingtv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Live TV browse — channel groups as rows, channels as cards. Selecting a card
 * looks up the channel's streams and hands the first one to [PlayerActivity].
 *
 * A "Guide" row sits above the group rows: one card at the top of
 * Live TV that opens [GuideActivity].
 */
class LiveTvFragment : BrowseSupportFragment() {
    /**
     * Cards do not zoom on focus, and the false turns off dimming of unfocused rows.
     */
    private val rowsAdapter = ArrayObjectAdapter(ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false))
    private val cardPresenter = LiveCardPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Live TV"
        headersState = HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = true
        brandColor = Colors.BG_RAISED
        adapter = rowsAdapter

        // LoadingEntry and any other item fall through the when, so clicking them does nothing.
        setOnItemViewClickedListener { _, item, _, _ ->
            when (item) {
                is ChannelItem -> playChannel(item.channel)
                GuideEntry -> startActivity(Intent(requireContext(), GuideActivity::class.java))
                // Retry reruns the whole load, starting with the loading row.
                RetryEntry -> loadRows()
            }
        }
    }

    // Re-load on every resume so the now-playing titles and the group set
    // are fetched again.
    override fun onResume() {
        super.onResume()
        loadRows()
    }

    private var loadJob: Job? = null

    private fun loadRows() {
        val ctx = requireContext().applicationContext
        // A new load cancels the one still running, so two loads never fill the rows together.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            // Show a loading row while the groups are fetched.
            rowsAdapter.clear()
            addLoadingRow()

            val categories =
                withContext(Dispatchers.IO) {
                    LiveClient.groups(ctx)
                }

            // This clear drops the loading row, so an empty group list leaves only the retry row
            // and no Guide.
            rowsAdapter.clear()
            if (categories.isEmpty()) {
                addErrorRow()
                return@launch
            }

            addGuideRow()

            // Sort so the "sports" group shows up first.
            val sorted =
                categories.sortedBy { category ->
                    if (category.id.equals("sports", ignoreCase = true)) 0 else 1
                }

            // sortedBy is stable, so groups other than sports keep the order they arrived in.
            // Groups load one after another, and each row appears once its channels and titles
            // arrive.
            for (category in sorted) {
                var page =
                    withContext(Dispatchers.IO) {
                        // At most 50 cards per row.
                        LiveClient.channels(ctx, category.id, LIVE_COUNTRY, limit = 50)
                    }
                // A group with no US channels is fetched again without the country filter before
                // it is given up.
                if (page.channels.isEmpty()) {
                    page =
                        withContext(Dispatchers.IO) {
                            LiveClient.channels(ctx, category.id, limit = 50)
                        }
                }
                // Groups still empty after the fallback get no row at all.
                if (page.channels.isEmpty()) continue

                val ids = page.channels.map { it.id }
                val nowMap =
                    withContext(Dispatchers.IO) {
                        LiveClient.now(ctx, ids)
                    }

                val rowItems =
                    page.channels.map { channel ->
                        ChannelItem(channel, nowMap[channel.id]?.title)
                    }
                addRow(category.name, rowItems)
            }

            // If nothing was added after trying to load, show error row.
            if (rowsAdapter.size() == 1) {
                // Size 1 means only the Guide row was added, so every group came back empty under
                // both queries; the retry row then sits below Guide.
                addErrorRow()
            }
        }
    }

    private fun addRow(
        title: String,
        items: List<ChannelItem>,
    ) {
        val objectAdapter =
            ArrayObjectAdapter(cardPresenter).also { row ->
                items.forEach { row.add(it) }
            }
        rowsAdapter.add(ListRow(HeaderItem(title), objectAdapter))
    }

    private fun addGuideRow() {
        rowsAdapter.add(
            ListRow(
                HeaderItem("Guide"),
                ArrayObjectAdapter(cardPresenter).apply { add(GuideEntry) },
            ),
        )
    }

    private fun addErrorRow() {
        rowsAdapter.add(
            ListRow(
                HeaderItem("Live TV"),
                ArrayObjectAdapter(cardPresenter).apply { add(RetryEntry) },
            ),
        )
    }

    private fun addLoadingRow() {
        rowsAdapter.add(
            ListRow(
                HeaderItem("Live TV"),
                ArrayObjectAdapter(cardPresenter).apply { add(LoadingEntry) },
            ),
        )
    }

    private fun playChannel(channel: LiveClient.LiveChannel) = playLiveChannel(this, requireContext(), channel)
}

/** Plays [channel]'s first stream in live mode (the Live TV rows and the guide, GuideActivity). */
internal fun playLiveChannel(owner: LifecycleOwner, context: Context, channel: LiveClient.LiveChannel) {
    val ctx = context.applicationContext
    owner.lifecycleScope.launch {
        val stream =
            withContext(Dispatchers.IO) {
                LiveClient.streams(ctx, channel.id)
            }.firstOrNull()
        if (stream == null) {
            Toast.makeText(context, "No stream available for ${channel.name}", Toast.LENGTH_SHORT).show()
            return@launch
        }
        context.startActivity(
            Intent(context, PlayerActivity::class.java)
                .putExtra("url", stream.url)
                .putExtra("live", true)
                .putExtra("referrer", stream.referrer)
                .putExtra("userAgent", stream.userAgent)
                .putExtra("id", channel.id)
                .putExtra("type", "tv")
                .putExtra("name", channel.name)
                .putExtra("poster", channel.logo),
        )
    }
}
