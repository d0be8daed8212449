/*
 * Shows one title's details and lets the viewer play it, but only after a playback gate tied to
 * the active profile allows it. onCreate builds the views from the launch extras, may swap in a
 * fuller Meta loaded on IO, then starts the gate and the detail loads. A gate run bumps
 * playbackGateRequest, stores the profile/adult stamp in gateStamp, resets the result to BLOCKED
 * and disables the list and upscale buttons. Every play path rechecks that result and stamp at
 * click time before launchPlayer starts PlayerActivity with the other ranked streams as fallbacks.
 * A played-to-end result can open the next episode from seasons.
 */
package com.torradex.blazingtv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entitlement check for the detail screen.
 *
 *  - [profilePresent] false: no profile, so nothing may play.
 *  - [adultTitle] titles play only once [adultUnlocked] is set.
 *  - the rating filter is ProfileClient.ratingAllowed against [resolvedTier];
 *    a missing tier is passed on as empty.
 */
fun profileAllowsPlayback(
    profilePresent: Boolean,
    maxRating: String,
    resolvedTier: String?,
    adultTitle: Boolean,
    adultUnlocked: Boolean,
): Boolean {
    // No active profile refuses playback before the adult or rating checks run.
    if (!profilePresent) return false
    // The adult check comes before the rating check, so adultTitle=true with adultUnlocked=false
    // returns false whatever the ratings are.
    if (adultTitle && !adultUnlocked) return false
    // A null tier reaches ratingAllowed as "", so ratingAllowed alone decides what an unknown tier
    // means.
    return ProfileClient.ratingAllowed(maxRating, resolvedTier.orEmpty())
}

/**
 * Playback may go ahead only when the gate allowed it and the stamp it checked
 * is still the current one; an unstamped or stale check fails.
 */
fun playbackGateAllows(
    result: PlaybackGateResult,
    checked: PlaybackGateStamp?,
    current: PlaybackGateStamp,
): Boolean = result == PlaybackGateResult.ALLOWED && checked == current

/** Title detail: header, playback gate, sources or seasons/episodes, lists, upscale, related titles. */
class DetailActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate from the extras and possibly replaced once by a loaded Meta; the
     * header, gate and loads all read the current value, so nothing may touch it before onCreate
     * sets it.
     */
    internal lateinit var meta: AddonClient.Meta
    internal var upscaleCount = 0
    /**
     * While true, upscale clicks return early, so only one upscale request is started at a time.
     */
    internal var upscaleInFlight = false
    /**
     * Each ensurePlaybackGate call increments this and hands the new value to its check, so any
     * earlier request number becomes out of date.
     */
    internal var playbackGateRequest = 0
    /**
     * blockForRating reads this to show the PIN message instead of the rating-limit message.
     */
    internal var playbackBlockedForAdult = false
    /**
     * Reset to BLOCKED at the start of every gate run and in blockForRating, so playback stays
     * refused until a check reports ALLOWED.
     */
    internal var playbackGateResult = PlaybackGateResult.BLOCKED
    /**
     * Snapshot the latest gate run was computed for; null until the first run, which is why
     * onResume skips its recheck before then.
     */
    private var gateStamp: PlaybackGateStamp? = null

    private lateinit var backdrop: ImageView
    private lateinit var trailerView: TextureView
    private lateinit var poster: ImageView
    private lateinit var nameView: TextView
    private lateinit var info: TextView
    private lateinit var about: TextView
    private lateinit var status: TextView
    private lateinit var upscaleButton: Button
    private lateinit var sourcesBox: LinearLayout
    private lateinit var seasonsRow: LinearLayout
    private lateinit var episodesBox: LinearLayout
    private lateinit var extraBox: LinearLayout
    /**
     * Header facts in the order they were added; showHeader clears them, and addFacts appends and
     * rewrites the info line.
     */
    private val facts = mutableListOf<String>()
    /**
     * Each triple is the list key, the label shown when the title is in that list and the label
     * offering to add it.
     */
    private val listSpecs = listOf(
        Triple(ListsClient.WATCHLIST, "In Watchlist", "Add to Watchlist"),
        Triple(ListsClient.COLLECTION, "In Collection", "Add to Collection"),
        Triple(ListsClient.WATCHED, "Watched", "Mark Watched"),
    )
    /**
     * Built in listSpecs order, which loadDetails relies on when it zips the two lists.
     */
    private var listButtons = emptyList<Button>()
    /**
     * Non-null only while a trailer player exists; startHeroTrailer refuses to build a second one.
     */
    private var heroPlayer: ExoPlayer? = null
    private var ranked = emptyList<AddonClient.Stream>()
    /**
     * Streams for the most recently opened episode, kept apart from ranked so movie and episode
     * plays get their own fallback lists.
     */
    private var episodeRanked = emptyList<AddonClient.Stream>()
    /**
     * Season number to its episodes; this iteration order sets both the season buttons and the
     * next episode used by auto-next.
     */
    private var seasons = emptyMap<Int, List<AddonClient.Episode>>()
    /**
     * Set only by playEpisodeStream and cleared by play, so a movie that plays to the end never
     * triggers auto-next.
     */
    private var playingEpisode: AddonClient.Episode? = null

    /**
     * Auto-next runs only when the player reports it played to the end and the setting is on.
     */
    private val playerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.data?.getBooleanExtra(PlayerActivity.EXTRA_PLAYED_TO_END, false) == true && SourceFilters.autoNextEpisode(this)) {
            // Flattening in key order lets the next episode cross a season boundary: after the
            // last episode of one season, index + 1 is the first episode of the next season.
            val all = seasons.values.flatten()
            // On the last episode overall getOrNull gives null and nothing opens; otherwise the
            // next episode opens with autoPlay.
            playingEpisode?.let { all.getOrNull(all.indexOf(it) + 1) }?.let { openEpisode(it, true) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keys match companion intent(); a missing type falls back to "movie", a missing id or
        // name to "".
        meta = intent.run {
            AddonClient.Meta(
                getStringExtra("id").orEmpty(), getStringExtra("type") ?: "movie", getStringExtra("name").orEmpty(),
                getStringExtra("poster"), getStringExtra("background"), getStringExtra("description"),
                getStringExtra("releaseInfo"), getStringExtra("imdbRating"),
            )
        }
        val root = FrameLayout(this).also { UiKit.styleScreen(it) }
        backdrop = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; alpha = 0.3f }
        trailerView = TextureView(this).apply { alpha = 0f }
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(48), dp(28), dp(48), dp(56)) }
        // Add order is z-order: backdrop at the back, the trailer over it starting transparent,
        // then the scrolling content on top.
        root.addView(backdrop, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(trailerView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(ScrollView(this).apply { addView(content); isVerticalScrollBarEnabled = false }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)

        val header = LinearLayout(this)
        poster = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        header.addView(poster, LinearLayout.LayoutParams(dp(180), dp(270)).apply { marginEnd = dp(28) })
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        header.addView(col, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        nameView = TextView(this).also { UiKit.styleScreenTitle(it) }
        info = TextView(this).also { UiKit.styleMeta(it) }
        about = TextView(this).apply { UiKit.styleBody(this); maxLines = 6 }
        status = TextView(this)
        listOf(nameView, info, about, status).forEach { col.addView(it) }
        // The action buttons sit in a horizontally scrolling row inside the header column.
        val actions = hRow(col)
        listButtons = listSpecs.map { (list, inLabel, addLabel) ->
            button(addLabel).also { b ->
                b.setOnClickListener {
                    // Disabling before the launch keeps repeated presses from starting another
                    // update on this button while one is being handled.
                    b.isEnabled = false
                    lifecycleScope.launch { updateListButton(b, inLabel, addLabel, this@DetailActivity, list) }
                }
                actions.addView(b)
            }
        }
        upscaleButton = button(UpscaleClient.LABEL) {
            if (upscaleInFlight) return@button
            upscaleInFlight = true
            lifecycleScope.launch { requestUpscaleFor(this@DetailActivity) }
        }
        actions.addView(upscaleButton)
        content.addView(header)
        sourcesBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(sourcesBox)
        seasonsRow = hRow(content)
        episodesBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        extraBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(episodesBox)
        content.addView(extraBox)
        // List and upscale buttons start disabled; each gate run and each block disables them
        // again.
        setSecondaryActionsEnabled(false)
        showHeader()

        // The replacement load finishes before the gate and detail loads start, so they use the
        // replaced id and type.
        lifecycleScope.launch {
            val replacement = withContext(Dispatchers.IO) {
                // Source-only ids use their own loader; series or anime ids not starting with
                // "tt", e.g. "x123" of type "series", use EnglishMetaLoader; anything else keeps
                // the extras.
                when {
                    MrWorldPremiereSource.isSourceOnly(meta.id) -> MrWorldPremiereMetaLoader(this@DetailActivity, meta.id)()
                    !meta.id.startsWith("tt") && isSeriesLike(meta.type) -> EnglishMetaLoader(this@DetailActivity)()
                    else -> null
                }
            }
            // The header is redrawn only when a replacement came back.
            replacement?.let { meta = it; showHeader() }
            ensurePlaybackGate()
            loadDetails()
        }
    }

    override fun onResume() {
        super.onResume()
        // Rechecks only when a gate has already run and the profile or adult allowance changed
        // since, e.g. after switching profiles elsewhere.
        if (gateStamp != null && gateStamp != currentPlaybackGateStamp()) ensurePlaybackGate()
    }

    override fun onPause() { super.onPause(); stopHeroTrailer() }

    /**
     * The trailer player is released before super.onDestroy.
     */
    override fun onDestroy() { stopHeroTrailer(); super.onDestroy() }

    private fun showHeader() {
        nameView.text = meta.name
        about.text = meta.description.orEmpty()
        // Clearing drops facts from earlier loads; only release info and the IMDb rating are
        // re-added here.
        facts.clear()
        addFacts(meta.releaseInfo, meta.imdbRating?.let { "IMDb $it" })
        ImageLoader.into(meta.poster, poster, R.drawable.card_placeholder)
        ImageLoader.into(meta.background ?: meta.poster, backdrop)
    }

    private fun addFacts(vararg f: String?) {
        // Nulls and blanks are skipped: addFacts("2020", null, "") gives "2020", then
        // addFacts("Rated PG") gives "2020  ·  Rated PG".
        facts += f.filterNotNull().filter { it.isNotBlank() }
        info.text = facts.joinToString("  ·  ")
    }

    /**
     * Five coroutines run independently and may finish in any order, so the order of facts in the
     * info line follows completion order.
     */
    private fun loadDetails() {
        val a = this
        lifecycleScope.launch { addFacts(withContext(Dispatchers.IO) { fetchTier(a) }?.let { "Rated $it" }) }
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { refreshLists(a) }
            // Each button's label follows whether the title is in that list after the refresh.
            listButtons.zip(listSpecs).forEach { (b, s) -> b.text = if (ListsClient.contains(s.first, meta.id)) s.second else s.third }
        }
        lifecycleScope.launch { UpscaleCountLoader(meta.name, a)() }
        lifecycleScope.launch { withContext(Dispatchers.IO) { fetchTrailer(a) }?.let(::startHeroTrailer) }
        lifecycleScope.launch {
            // An empty rich result counts as none, and only then are the addon extras fetched.
            val rich = withContext(Dispatchers.IO) { fetchRichMeta(a) }?.takeUnless { it.isEmpty }
            if (rich != null) showRich(rich) else withContext(Dispatchers.IO) { fetchExtras(a) }?.let(::showExtras)
        }
    }

    private fun showRich(r: RichMetaClient.Rich) {
        // A runtime of 0 or less is left out; only three genres are kept, and an empty genre list
        // joins to "", which addFacts drops.
        addFacts(r.certification, r.runtime.takeIf { it > 0 }?.let { "$it min" }, r.genres.take(3).joinToString(", "))
        if (r.cast.isNotEmpty()) {
            val row = section("Cast")
            r.cast.forEach { c ->
                val cell = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 0, dp(16), 0) }
                val photo = ImageView(this).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP; outlineProvider = CastPhotoOutline(); clipToOutline = true
                }
                ImageLoader.into(c.photo, photo)
                cell.addView(photo, LinearLayout.LayoutParams(dp(72), dp(72)))
                cell.addView(TextView(this).apply { text = c.name; UiKit.styleMeta(this) })
                row.addView(cell)
            }
        }
        if (r.companies.isNotEmpty()) {
            val row = section("Companies")
            r.companies.forEach { c ->
                val logo = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
                // A fallback loader is built for every company but runs directly only when there
                // is no logo URL, otherwise only if the image load fails.
                val fallback = CompanyLogoLoader(logo, this, c, dp(120), dp(48))
                if (c.logo == null) fallback() else ImageLoader.into(c.logo, logo, onError = fallback)
                row.addView(logo, LinearLayout.LayoutParams(dp(120), dp(48)).apply { marginEnd = dp(16) })
            }
        }
        posters("Similar", r.similar)
        posters("Recommended", r.recommended)
    }

    private fun showExtras(x: AddonClient.Extras) {
        addFacts(x.runtime, x.genres.joinToString(", "))
        if (x.cast.isNotEmpty()) section("Cast").addView(TextView(this).apply { text = x.cast.joinToString(", "); UiKit.styleBody(this) })
    }

    private fun posters(label: String, items: List<RichMetaClient.Related>) {
        // With no items, no section title is added at all.
        if (items.isEmpty()) return
        val row = section(label)
        items.forEach { r ->
            val card = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP; contentDescription = r.name
                isFocusable = true; isClickable = true
                setOnClickListener { lifecycleScope.launch { PosterCardOpener(r, this@DetailActivity)() } }
            }
            UiKit.applyCardFocus(card)
            ImageLoader.into(r.poster, card, R.drawable.card_placeholder)
            row.addView(card, LinearLayout.LayoutParams(dp(120), dp(180)).apply { marginEnd = dp(12) })
        }
    }

    /**
     * Builds one muted, looping player; HeroTrailerListener fades the view to 0.45 alpha on the
     * first frame and stops the trailer on any player error.
     */
    private fun startHeroTrailer(ytId: String) {
        if (heroPlayer != null) return
        heroPlayer = ExoPlayer.Builder(this).build().apply {
            setVideoTextureView(trailerView)
            volume = 0f
            repeatMode = Player.REPEAT_MODE_ALL
            addListener(HeroTrailerListener(trailerView, this@DetailActivity))
            // The media URI is a fixed host plus the trailer id as the last path segment.
            setMediaItem(MediaItem.fromUri("${"https://media-host.example".trimEnd('/')}/trailer/play/$ytId"))
            prepare()
            playWhenReady = true
        }
    }

    /**
     * A second call finds heroPlayer null and only resets the alpha, so pause, destroy, launch and
     * errors may all call it.
     */
    internal fun stopHeroTrailer() {
        heroPlayer?.release()
        heroPlayer = null
        trailerView.alpha = 0f
    }

    internal fun addonBase(): String = addonBase(this)

    internal fun isSeriesLike(type: String) = type == "series" || type == "anime"

    /**
     * Gate runs and gateOpen compare these stamps with != to spot a profile switch or a change in
     * adult allowance.
     */
    internal fun currentPlaybackGateStamp() = PlaybackGateStamp(ProfileClient.activeProfile, ProfileClient.canShowAdult())

    internal fun ensurePlaybackGate() {
        val request = ++playbackGateRequest
        val stamp = currentPlaybackGateStamp()
        gateStamp = stamp
        // Playback is refused from this point until the new check reports back.
        playbackGateResult = PlaybackGateResult.BLOCKED
        setSecondaryActionsEnabled(false)
        // Without a profile no check is launched; blockForRating shows the choose-a-profile
        // message.
        val profile = stamp.profile ?: return blockForRating()
        showStatus("Checking what this profile may watch…", UiKit.State.LOADING)
        // The request number and stamp go with the check so its answer can be tied to this run.
        lifecycleScope.launch { PlaybackGateCheck(request, this@DetailActivity, stamp, profile)() }
    }

    internal fun blockForRating() {
        playbackGateResult = PlaybackGateResult.BLOCKED
        setSecondaryActionsEnabled(false)
        // Source, season and episode buttons are removed so nothing playable stays on screen while
        // blocked.
        listOf(sourcesBox, seasonsRow, episodesBox).forEach { it.removeAllViews() }
        val p = gateStamp?.profile
        showStatus(
            when {
                p == null -> "Choose a profile to watch this title."
                // The adult reason wins over the rating-limit message when both could apply.
                playbackBlockedForAdult -> "Adult title: unlock adult content with the profile PIN to watch."
                else -> "Blocked: this title is above ${p.name}'s rating limit (${p.maxRating})."
            },
            UiKit.State.ERROR,
        )
    }

    internal fun setSecondaryActionsEnabled(enabled: Boolean) {
        (listButtons + upscaleButton).forEach { it.isEnabled = enabled }
    }

    internal fun loadStreamsAfterGate() {
        // Source-only ids never load streams; the status shows that source's own message.
        if (MrWorldPremiereSource.isSourceOnly(meta.id)) return showStatus(MrWorldPremiereSource.SOURCE_ONLY_MESSAGE, UiKit.State.EMPTY)
        showStatus("Finding sources…", UiKit.State.LOADING)
        val loader = StreamsLoader(addonBase(), meta.type, this)
        lifecycleScope.launch {
            // Filtered and ranked on IO; the result replaces ranked before the buttons are built
            // from it.
            ranked = withContext(Dispatchers.IO) { rank(loader()) }
            showSources(ranked, StreamPlayHandler(this@DetailActivity))
        }
    }

    internal fun loadEpisodesAfterGate() {
        showStatus("Loading episodes…", UiKit.State.LOADING)
        lifecycleScope.launch {
            val eps = withContext(Dispatchers.IO) { EpisodesLoader(this@DetailActivity)() }.orEmpty()
            // Groups by season, orders keys by SeasonNumberOrder and each season's episodes by
            // EpisodeNumberOrder.
            seasons = eps.groupBy { it.season }.toSortedMap(SeasonNumberOrder()).mapValues { it.value.sortedWith(EpisodeNumberOrder()) }
            if (seasons.isEmpty()) return@launch showStatus("No episodes found.", UiKit.State.EMPTY)
            status.visibility = View.GONE
            seasonsRow.removeAllViews()
            // Season 0 is labelled "Specials"; the others "Season n".
            seasons.forEach { (n, list) -> seasonsRow.addView(button(if (n == 0) "Specials" else "Season $n") { showSeason(list) }) }
            // The first season in that order is shown by default.
            showSeason(seasons.values.first())
        }
    }

    private fun showSeason(list: List<AddonClient.Episode>) {
        episodesBox.removeAllViews()
        list.forEach { ep -> episodesBox.addView(button("E${ep.episode}  ${ep.title}", UiKit.Tone.QUIET) { openEpisode(ep, false) }) }
    }

    /**
     * With autoPlay, the top-ranked stream plays at once; with no streams, only the no-sources
     * status is shown.
     */
    private fun openEpisode(ep: AddonClient.Episode, autoPlay: Boolean) {
        showStatus("Finding sources for ${ep.title}…", UiKit.State.LOADING)
        lifecycleScope.launch {
            episodeRanked = withContext(Dispatchers.IO) { rank(loadEpisodeStreams(addonBase(), ep)) }
            showSources(episodeRanked, EpisodeStreamPicker(this@DetailActivity, ep))
            if (autoPlay) episodeRanked.firstOrNull()?.let { playEpisodeStream(ep, it) }
        }
    }

    /**
     * The user's source filters run first, then rankPlayable is capped at
     * Device.maxPlayableHeight, the lower of the display and RAM limits with a floor of 480.
     */
    private fun rank(streams: List<AddonClient.Stream>) =
        AddonClient.rankPlayable(SourceFilters.apply(streams, SourceFilters.load(this)), Device.maxPlayableHeight(this))

    private fun showSources(streams: List<AddonClient.Stream>, onPick: (AddonClient.Stream) -> Unit) {
        sourcesBox.removeAllViews()
        // An empty list leaves sourcesBox empty and shows the no-sources status.
        if (streams.isEmpty()) return showStatus("No playable sources found.", UiKit.State.EMPTY)
        status.visibility = View.GONE
        // Play always picks the first, top-ranked stream.
        val play = button("Play", UiKit.Tone.PRIMARY) { onPick(streams.first()) }
        sourcesBox.addView(play)
        sourcesBox.addView(TextView(this).apply { text = "Sources"; UiKit.styleSectionTitle(this) })
        streams.forEach { s ->
            val pick = SourceChoicePick(onPick, s)
            // Joins name, title and size, skipping nulls, and turns newlines into spaces so each
            // label stays on one line.
            sourcesBox.addView(button(listOfNotNull(s.name, s.title, s.size).joinToString("  ").replace('\n', ' '), UiKit.Tone.QUIET) { pick() })
        }
        // Focus goes to Play so a remote lands on the default choice.
        play.requestFocus()
    }

    internal fun play(stream: AddonClient.Stream) {
        // The gate is rechecked at click time, since the profile may have changed after the
        // buttons were built.
        if (!gateOpen()) return
        playingEpisode = null
        launchPlayer(meta.id, meta.name, stream, ranked)
    }

    internal fun playEpisodeStream(episode: AddonClient.Episode, stream: AddonClient.Stream) {
        if (!gateOpen()) return
        playingEpisode = episode
        // The player title reads like "Show S1E3".
        launchPlayer(episode.id, "${meta.name} S${episode.season}E${episode.episode}", stream, episodeRanked)
    }

    private fun gateOpen(): Boolean {
        val now = currentPlaybackGateStamp()
        // Plays only when the last result is ALLOWED and it was computed for the current profile
        // and adult state.
        if (playbackGateAllows(playbackGateResult, gateStamp, now)) return true
        // A changed stamp starts a new gate run; an unchanged one re-shows the block. Either way
        // this click does not play.
        if (gateStamp != now) ensurePlaybackGate() else blockForRating()
        return false
    }

    private fun launchPlayer(id: String, name: String, stream: AddonClient.Stream, all: List<AddonClient.Stream>) {
        // The muted trailer is released before the player opens.
        stopHeroTrailer()
        // The fallbacks are every other stream in ranked order; any stream equal to the chosen one
        // is removed too.
        val rest = all.filter { it != stream }
        // playerLauncher delivers the result back to the auto-next handler.
        playerLauncher.launch(
            Intent(this, PlayerActivity::class.java)
                .putExtra(PlayerActivity.EXTRA_URL, stream.url).putExtra("", id)
                .putExtra("type", meta.type).putExtra("name", name).putExtra("poster", meta.poster)
                .putExtra(PlayerActivity.EXTRA_POSITION, Progress.find(this, meta.type, id)?.positionMs ?: 0L)
                .putExtra(PlayerActivity.EXTRA_REFERRER, stream.referrer)
                .putExtra(PlayerActivity.EXTRA_USER_AGENT, stream.userAgent)
                .putStringArrayListExtra(PlayerActivity.EXTRA_URL_FALLBACKS, ArrayList(rest.map { it.url }))
                .putStringArrayListExtra(PlayerActivity.EXTRA_FALLBACK_REFERRERS, ArrayList(rest.map { it.referrer.orEmpty() }))
                .putStringArrayListExtra(PlayerActivity.EXTRA_FALLBACK_USER_AGENTS, ArrayList(rest.map { it.userAgent.orEmpty() })),
        )
    }

    internal fun applyUpscaleRequestedState() {
        upscaleButton.text = "${UpscaleClient.LABEL}  ·  ${UpscaleClient.requestedLabel(upscaleCount)}"
    }

    internal fun showTransientMessage(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    private fun showStatus(text: String, state: UiKit.State) {
        // Makes the status visible again after showSources or the episode list hid it.
        status.visibility = View.VISIBLE
        status.text = text
        UiKit.styleState(status, state)
    }

    /**
     * The default tone is SECONDARY; a null onClick sets no listener.
     */
    private fun button(label: String, tone: UiKit.Tone = UiKit.Tone.SECONDARY, onClick: (() -> Unit)? = null) =
        Button(this).apply {
            text = label
            UiKit.styleButton(this, tone)
            onClick?.let { f -> setOnClickListener { f() } }
        }

    private fun hRow(parent: LinearLayout): LinearLayout {
        val row = LinearLayout(this)
        // Wraps the row in a horizontal scroll view without a scrollbar and returns the inner row
        // for the caller to fill.
        parent.addView(HorizontalScrollView(this).apply { addView(row); isHorizontalScrollBarEnabled = false })
        return row
    }

    private fun section(label: String): LinearLayout {
        // Sections stack in extraBox in call order, each a padded title followed by its own scroll
        // row.
        extraBox.addView(TextView(this).apply { text = label; UiKit.styleSectionTitle(this); setPadding(0, dp(24), 0, dp(8)) })
        return hRow(extraBox)
    }

    /**
     * Truncates toward zero: at density 1.5, dp(48) is 72; at 1.33, dp(48) is 63.84, giving 63.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        // The extra keys are the ones onCreate reads back into Meta.
        fun intent(ctx: Context, meta: AddonClient.Meta, isAdult: Boolean = false): Intent =
            Intent(ctx, DetailActivity::class.java)
                .putExtra("id", meta.id).putExtra("type", meta.type).putExtra("name", meta.name)
                .putExtra("poster", meta.poster).putExtra("background", meta.background)
                .putExtra("description", meta.description).putExtra("releaseInfo", meta.releaseInfo)
                .putExtra("imdbRating", meta.imdbRating).putExtra("isAdult", isAdult)
    }
}
