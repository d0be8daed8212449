/*
 * Builds the games screen in code as one vertical list inside a ScrollView, and every state of the
 * screen is drawn by clearing `container` and adding views to it again. `loadCores` fetches the
 * core list and the free-game list on the IO dispatcher, then redraws the main menu on the main
 * thread. Each row either starts `GameActivity` or swaps in another state: a download, a file that
 * can't be played, or a folder listing. Each of those states offers a Back row that calls
 * `loadCores` again. Two result launchers take a single picked file or a picked folder tree, and
 * `container` must be set in `onCreate` before any `heading` or `row` call.
 */
package com.torradex.blazingtv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Retro Games: free games from the server and bring-your-own game files,
 * shown as a single scrolling list.
 */
class RetroGamesActivity : AppCompatActivity() {

    /**
     * Sole parent for every view the helpers add; each state begins with removeAllViews followed
     * by heading("Games").
     */
    private lateinit var container: LinearLayout

    // Cores listed by the server for this device's ABI.
    private var cores: List<CoreClient.CoreInfo> = emptyList()

    /**
     * Registered as a property initializer, so it exists before the activity starts, which the
     * AndroidX result API requires.
     */
    private val pickFile = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        // A cancelled picker, or one that returns no URI, leaves the current screen as it is.
        val uri = result.data?.data ?: return@registerForActivityResult
        playPickedFile(uri)
    }

    private val pickFolder = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val uri = result.data?.data ?: return@registerForActivityResult
        // Access is persisted before the folder is scanned, so the tree is kept both for this scan
        // and for later visits.
        RomStore.persistDirectoryAccess(this, uri)
        showFolder(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            UiKit.styleScreen(this)
            setPadding(dp(48), dp(28), dp(48), dp(28))
        }

        setContentView(ScrollView(this).apply {
            UiKit.styleScreen(this)
            // With clipToPadding off, the 56dp bottom padding lets the last row scroll clear of
            // the screen edge instead of being cut off.
            clipToPadding = false
            setPadding(0, 0, 0, dp(56))
            isVerticalScrollBarEnabled = false
            addView(container, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        loadCores()
    }

    /**
     * Converts dp to pixels, truncating. At density 2.0, dp(48) is 96 px, and at 1.5 dp(7) is 10
     * px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Size picks the base style: 28 or more gives the screen title, 20 or more a section title,
     * and anything else body text. The colour and size set after that override the style's own,
     * and size is floored at 14, so heading(x, 16f) gives 16sp body text in the given colour.
     */
    private fun heading(text: String, size: Float = 28f, color: Int = Colors.TEXT_PRIMARY) {
        container.addView(TextView(this).apply {
            this.text = text
            when {
                size >= 28f -> UiKit.styleScreenTitle(this, true)
                size >= 20f -> UiKit.styleSectionTitle(this)
                else -> UiKit.styleBody(this)
            }
            setTextColor(color)
            textSize = size.coerceAtLeast(14f)
            setPadding(0, dp(16), 0, dp(12))
        })
    }

    private fun row(label: String, sub: String? = null, onClick: () -> Unit) {
        container.addView(Button(this).apply {
            // A null or blank sub gives a one-line button, so row("Back") shows just "Back".
            text = if (sub.isNullOrBlank()) label else "$label\n$sub"
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setOnClickListener { onClick() }
            UiKit.styleButton(this)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(12) }
        })
    }

    /**
     * Shows a loading state, then fetches cores and the free game list and
     * rebuilds the whole screen; "Try again" calls this method again.
     */
    private fun loadCores() {
        // The loading state is drawn at once, before the coroutine suspends on network work.
        container.removeAllViews()
        heading("Games")
        container.addView(TextView(this).apply {
            text = "Checking which systems this device can run…"
            UiKit.styleState(this, UiKit.State.LOADING)
        })

        // Runs in lifecycleScope, so the work is cancelled when the activity is destroyed and
        // never touches views after that.
        lifecycleScope.launch {
            val abi = CoreClient.deviceAbi()
            val fetched = withContext(Dispatchers.IO) { CoreClient.list() }
            // Only cores whose ABI equals this device's stay, and `cores` keeps that filtered
            // list.
            cores = fetched.filter { it.abi == abi }

            container.removeAllViews()
            heading("Games")

            // The unsupported-device check comes first, so an unknown ABI shows this message
            // rather than the server message.
            if (abi == null) {
                heading("This device isn't supported.", 16f, Colors.TEXT_SECONDARY)
                return@launch
            }
            if (cores.isEmpty()) {
                heading("Couldn't reach the fleet server, so no systems are available right now.",
                    16f, Colors.TEXT_SECONDARY)
                // Try again re-enters loadCores, which clears the screen and repeats both fetches.
                row("Try again") { loadCores() }
                return@launch
            }

            // Only free games the server already holds a copy of.
            val freeGames = withContext(Dispatchers.IO) { GameStore.list() }.filter { it.cachedOnServer }
            if (freeGames.isNotEmpty()) {
                heading("Free games", 20f, Colors.TEXT_SECONDARY)
                for (game in freeGames) {
                    val downloaded = GameStore.isDownloaded(this@RetroGamesActivity, game)
                    // Integer division truncates, so 1,572,864 bytes shows as 1 MB and anything
                    // under 1 MiB shows as 0 MB.
                    val mb = game.sizeBytes / (1024 * 1024)
                    val sub = if (downloaded) "${game.license} · ready to play"
                              else "${game.license} · $mb MB download"
                    val label = "${game.name}${if (downloaded) "" else " — get it"}"
                    row(label, sub) { startFreeGame(game) }
                }
            }

            heading("Your own games", 20f, Colors.TEXT_SECONDARY)
            heading("Blazing TV never supplies game files. Point it at a game you already own — on a USB drive, or anywhere the file picker can reach.",
                14f, Colors.TEXT_TERTIARY)

            row("Pick a game file…", "One file (NES, SNES, Genesis, Game Boy, PC Engine, PS1)") {
                pickFile.launch(RomStore.pickSingleFileIntent())
            }
            row("Browse a folder…", "A USB drive's Roms folder — needed for PS1 .cue + .bin pairs") {
                pickFolder.launch(RomStore.pickDirectoryIntent())
            }

            val persisted = RomStore.persistedDirectories(this@RetroGamesActivity)
            if (persisted.isNotEmpty()) {
                heading("Folders you've already allowed", 20f, Colors.TEXT_SECONDARY)
                for (uri in persisted) {
                    // Falls back to the whole URI string when the URI has no last path segment.
                    val label = uri.lastPathSegment ?: uri.toString()
                    row(label, null) { showFolder(uri) }
                }
            }

            // Tap cycles through the picture modes; loadCores re-renders the label.
            heading("Picture", 20f, Colors.TEXT_SECONDARY)
            val mode = RetroVideo.mode(this@RetroGamesActivity)
            row("Picture quality: ${mode.label}", "${mode.blurb} · press to change") {
                val all = PictureMode.entries
                // Reads the current mode at click time and steps to the next entry, wrapping at
                // the end; with three modes, index 2 becomes (2 + 1) % 3 = 0.
                val next = all[(all.indexOf(RetroVideo.mode(this@RetroGamesActivity)) + 1) % all.size]
                RetroVideo.setMode(this@RetroGamesActivity, next)
                // Redrawing goes through loadCores, so changing the picture mode also fetches
                // cores and games from the server again.
                loadCores()
            }

            heading("Systems this device can run", 20f, Colors.TEXT_SECONDARY)
            // Cores flagged noGame are left out of this list.
            for (c in cores.filter { !it.noGame }) {
                val availability = if (c.cachedOnServer) c.license
                    else "${c.license} · not mirrored yet"
                heading("${c.system} — ${c.displayName} ($availability)", 14f, Colors.TEXT_TERTIARY)
            }
        }
    }

    /**
     * Downloads the game the first time (with progress), then launches the
     * emulator on the local file.
     */
    private fun startFreeGame(game: GameStore.Game) {
        val ctx = this@RetroGamesActivity
        // A game already on disk starts at once from its local path, with no download state.
        if (GameStore.isDownloaded(ctx, game)) {
            startActivity(GameActivity.intentForPath(ctx, game.core, game.name,
                GameStore.localFile(ctx, game).absolutePath))
            return
        }
        // The main menu is replaced by a download state that holds only the game name and a status
        // line.
        container.removeAllViews()
        heading("Games")
        heading(game.name, 20f, Colors.TEXT_SECONDARY)
        val status = TextView(ctx).apply {
            text = "Downloading… 0%"
            UiKit.styleState(this, UiKit.State.LOADING)
        }
        container.addView(status)

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // The progress callback is invoked from within the IO context; runOnUiThread posts
                // each update, because the TextView may only be changed on the main thread.
                GameStore.download(ctx, game) { pct ->
                    runOnUiThread { status.text = "Downloading… $pct%" }
                }
            }
            when (result) {
                is GameStore.Result.Ok ->
                    startActivity(GameActivity.intentForPath(ctx, game.core, game.name,
                        result.file.absolutePath))
                is GameStore.Result.Error -> {
                    // On failure, the status line shows the error message in the error style, and
                    // a Back row returns to the main menu.
                    status.text = result.message
                    UiKit.styleState(status, UiKit.State.ERROR)
                    row("Back") { loadCores() }
                }
            }
        }
    }

    private fun playPickedFile(uri: Uri) {
        // The core is chosen from the display name alone, by way of its file extension.
        val name = RomStore.displayName(this, uri)
        val core = RomStore.coreForFileName(name)
        if (core == null) {
            container.removeAllViews()
            heading("Games")
            heading("\"$name\" isn't a game type this app can run.", 16f, Colors.TEXT_SECONDARY)
            row("Back") { loadCores() }
            return
        }
        // Passes the content URI itself, whereas free games are launched with a local file path.
        startActivity(GameActivity.intent(this, core, name, uri))
    }

    private fun showFolder(tree: Uri) {
        container.removeAllViews()
        heading("Games")
        val loading = TextView(this).apply {
            text = "Reading that folder…"; UiKit.styleState(this, UiKit.State.LOADING)
        }
        container.addView(loading)

        lifecycleScope.launch {
            // The folder scan runs on the IO dispatcher, and the loading text stays on screen
            // until it finishes.
            val entries = withContext(Dispatchers.IO) { RomStore.scanDirectory(this@RetroGamesActivity, tree) }
            container.removeAllViews()
            heading("Games")
            if (entries.isEmpty()) {
                heading("No games this app can run were found in that folder.", 16f, Colors.TEXT_SECONDARY)
            } else {
                for (entry in entries) {
                    // Entries with no core get no row.
                    val c = entry.core ?: continue
                    // The size shows as whole MiB, truncated the same way as in the free-game
                    // list.
                    row(entry.displayName, "${entry.extension.uppercase()} · ${entry.sizeBytes / (1024 * 1024)} MB") {
                        // Companion files go along with the main URI, so a game made of several
                        // files, such as a .cue with its .bin, opens as a single launch.
                        startActivity(GameActivity.intent(this@RetroGamesActivity, c,
                            entry.displayName, entry.uri, entry.companions))
                    }
                }
            }
            // A Back row is always added, whether or not the folder held anything playable.
            row("Back") { loadCores() }
        }
    }

    companion object {
        /**
         * Builds an explicit intent for other screens to open this one.
         */
        fun intent(ctx: Context) =
            Intent(ctx, RetroGamesActivity::class.java)
    }
}
