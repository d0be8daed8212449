/*
 * Builds a remote-driven add-on store screen by screen inside one vertical container: the
 * repository list, one repository's catalogue (optionally filtered), a search across every
 * repository, an install confirmation, and the install result. Each screen clears the container,
 * shows a loading line, fetches on the IO dispatcher through KodiClient inside lifecycleScope,
 * then clears again and adds headings and button rows on the main thread. The first button added
 * after each clear takes focus, so the D-pad always starts at the top action. Add-ons are sorted
 * into three kinds, from the host's reported kind or else the id prefix, and that kind drives
 * badges, notes and post-install messages. Installing only proceeds when
 * ProfileClient.canShowAdult() is true.
 */
package com.torradex.blazingtv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Kodi add-on discovery — on the box, for the person with the remote.
 *
 * Lists the repositories registered on the server, browses and searches their
 * catalogues, and installs add-ons on the server.
 *
 * Install is PIN-gated: it runs code on the server, so it needs the account
 * holder's parental PIN.
 */
class AddonStoreActivity : AppCompatActivity() {

    /**
     * Every screen is drawn by appending views here; clearScreen empties it before each new
     * screen.
     */
    private lateinit var container: LinearLayout
    /**
     * True once a row on the current screen has taken focus, so only the first row added after a
     * clear requests it.
     */
    private var focusClaimed = false
    /**
     * Repositories from the last completed loadRepos; empty until then, and only read for the
     * count in the empty-search message.
     */
    private var repos: List<KodiClient.Repo> = emptyList()

    /**
     * badge is the fallback label when the catalogue reports no kind; note is shown under
     * installed entries that are not plain add-ons.
     */
    private enum class Kind(val badge: String, val note: String) {
        ADDON("[Add-on]", "appears on Home"),
        REPOSITORY("[Repository]", "a catalogue — open it to install add-ons FROM it"),
        LIBRARY("[Library]", "support code for other add-ons, nothing to open"),
    }

    companion object {
        /**
         * Lets callers start this screen without naming the class.
         */
        fun intent(ctx: Context) = Intent(ctx, AddonStoreActivity::class.java)
    }

    /**
     * Resetting focusClaimed here is what lets the next screen's first row grab focus.
     */
    private fun clearScreen() { container.removeAllViews(); focusClaimed = false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            UiKit.styleScreen(this)
            setPadding(dp(48), dp(28), dp(48), dp(28))
        }
        // The ScrollView's 56dp bottom padding, with clipToPadding off, leaves room below the last
        // row so it can scroll fully into view.
        setContentView(
            ScrollView(this).apply {
                UiKit.styleScreen(this)
                clipToPadding = false
                setPadding(0, 0, 0, dp(56))
                isVerticalScrollBarEnabled = false
                addView(container, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            },
        )
        // The repository list is the entry screen.
        loadRepos()
    }

    /**
     * Converts dp to pixels, truncating: 48dp at density 1.5 gives 72px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * The size picks the base style: 28 or more is a screen title with bar, 20 or more a section
     * title, anything smaller body text. Colour and size are set afterwards, overriding the style,
     * and the size is floored at 14.
     */
    private fun heading(text: String, size: Float = 28f, color: Int = Colors.TEXT_PRIMARY) {
        container.addView(
            TextView(this).apply {
                this.text = text
                when {
                    size >= 28f -> UiKit.styleScreenTitle(this, showBar = true)
                    size >= 20f -> UiKit.styleSectionTitle(this)
                    else -> UiKit.styleBody(this)
                }
                setTextColor(color)
                textSize = size.coerceAtLeast(14f)
                setPadding(0, dp(16), 0, dp(12))
            },
        )
    }

    /**
     * Each tappable entry is a full-width Button; a non-blank sub goes on a second line under the
     * label.
     */
    private fun row(label: String, sub: String?, onClick: () -> Unit) {
        val b = Button(this).apply {
            text = if (sub.isNullOrBlank()) label else "$label\n$sub"
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            setOnClickListener { onClick() }
            UiKit.styleButton(this)
        }
        container.addView(
            b,
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) },
        )
        // The first row on a screen gets focus, so a remote user lands on the top action.
        if (!focusClaimed) { focusClaimed = true; b.requestFocus() }
    }

    // ── repository list ──────────────────────────────────────────────

    private fun loadRepos() {
        // Shows a placeholder at once, then replaces it when the fetch returns.
        clearScreen()
        heading("Add-ons")
        heading("Loading repositories…", size = 16f, color = Colors.TEXT_SECONDARY)
        // Launched in lifecycleScope, so the work is tied to this activity and results are applied
        // on the main thread.
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { KodiClient.repos(this@AddonStoreActivity) }
            repos = r
            // Clears again to remove the loading line before drawing the result.
            clearScreen()
            heading("Add-ons")
            if (r.isEmpty()) {
                heading("No repositories are set up yet.", size = 18f, color = Colors.TEXT_SECONDARY)
                heading(
                    "Repositories are added on the server with tools/kodi-addon.sh — deciding which sources this box trusts isn't a sofa decision.",
                    size = 14f, color = Colors.TEXT_TERTIARY,
                )
                return@launch
            }
            // Added before the repository rows so it is the row that takes focus.
            row("🔍 Search all add-ons", "Across all ${r.size} repositories") { promptSearchAll() }
            heading("Or choose a repository", size = 20f, color = Colors.TEXT_SECONDARY)
            for (repo in r) {
                row(repo.name, repo.id) { browse(repo) }
            }
        }
    }

    // ── one repository's catalogue ───────────────────────────────────

    private fun browse(repo: KodiClient.Repo, filter: String = "") {
        clearScreen()
        heading(repo.name)
        heading("Loading catalogue…", size = 16f, color = Colors.TEXT_SECONDARY)
        lifecycleScope.launch {
            val page = withContext(Dispatchers.IO) { KodiClient.repoAddons(this@AddonStoreActivity, repo.id, filter) }
            clearScreen()
            heading(repo.name)
            if (page == null) {
                heading("Couldn't reach the add-on host.", size = 18f, color = Colors.TEXT_SECONDARY)
                row("Back", null) { loadRepos() }
                return@launch
            }
            // With total 12 and filter "tv" this reads: 12 matching "tv".
            val count = if (filter.isBlank()) "${page.total} add-ons"
            else "${page.total} matching \"$filter\""
            heading(count, size = 20f, color = Colors.TEXT_SECONDARY)

            row("Search…", "Filter this repository by name") { promptSearch(repo) }

            for (a in page.addons) {
                val kind = kindOf(a)
                // Installed state wins over dependencies. An uninstalled add-on at version 1.2
                // needing one package shows "1.2 · pulls 1 dependency"; needing three, "1.2 ·
                // pulls 3 dependencies".
                val marker = when {
                    a.installed && kind != Kind.ADDON -> "installed · ${kind.note}"
                    a.installed -> "installed · appears on Home"
                    a.requires.isNotEmpty() ->
                        "${a.version} · pulls ${a.requires.size} dependenc${if (a.requires.size == 1) "y" else "ies"}"
                    else -> a.version
                }
                // Flags entries the catalogue marks as not supported here; the full warning
                // appears on the confirm screen.
                val warn = if (!a.supportedHere) "⚠ " else ""
                val badge = badgeFor(a)
                row(
                    label = "$warn$badge  ${KodiText.clean(a.name)}${if (a.installed) "  ✓" else ""}",
                    sub = marker + if (a.summary.isBlank()) "" else " · ${KodiText.clean(a.summary).take(70)}",
                ) {
                    // An installed entry just redraws the same list rather than offering a
                    // reinstall.
                    if (a.installed) browse(repo, filter) else confirmInstall(repo, a, filter)
                }
            }

            row("Back", null) { loadRepos() }
        }
    }

    /// What an add-on actually IS, from Kodi's own type id.
    private fun kindOf(id: String): Kind = when {
        // Prefix match on the id: "repository.x" is a repository, "script.module.x" a library,
        // anything else a plain add-on.
        id.startsWith("repository.") -> Kind.REPOSITORY
        // script.module.* are support code, not things that run on their own.
        id.startsWith("script.module.") -> Kind.LIBRARY
        else -> Kind.ADDON
    }

    /// What an add-on actually IS, from the catalogue's own `kind` where the
    /// host reports it; falls back to the id otherwise.
    private fun kindOf(a: KodiClient.RepoAddon): Kind = when {
        // A blank kind from the host falls back to the id rules; otherwise matching ignores case,
        // and "Repository" is tested before "Library".
        a.kind.isBlank() -> kindOf(a.id)
        a.kind.contains("Repository", true) -> Kind.REPOSITORY
        a.kind.contains("Library", true) -> Kind.LIBRARY
        else -> Kind.ADDON
    }

    /**
     * Shows the host's kind verbatim in brackets when present, so the badge can differ from the
     * three enum badges.
     */
    private fun badgeFor(a: KodiClient.RepoAddon): String =
        if (a.kind.isBlank()) kindOf(a.id).badge else "[${a.kind}]"

    private fun searchField(hint: String, onGo: (String) -> Unit): EditText {
        return EditText(this).apply {
            this.hint = hint
            setTextColor(Colors.TEXT_PRIMARY)
            setHintTextColor(Colors.TEXT_TERTIARY)
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            // Runs onGo for the Search or Done action or an Enter key event, with the text
            // trimmed; returning go consumes only those events.
            setOnEditorActionListener { v, actionId, ev ->
                val go = actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    (ev != null && ev.keyCode == KeyEvent.KEYCODE_ENTER)
                if (go) onGo(v.text.toString().trim())
                go
            }
            UiKit.styleInput(this)
        }
    }

    /// Search the catalogue across ALL repositories.
    private fun promptSearchAll() {
        // The field is built before the clear; the Search row repeats the same action for remotes
        // whose keyboard sends no action.
        val field = searchField("Add-on name, then press Done") { searchAll(it) }
        clearScreen()
        heading("Search all add-ons")
        container.addView(field)
        // Reads the field when clicked, so it searches whatever has been typed by then.
        row("Search", null) { searchAll(field.text.toString().trim()) }
        row("Back", null) { loadRepos() }
        // Called after the rows so focus moves off the Search row, which claimed it in row(), onto
        // the field.
        field.requestFocus()
    }

    private fun searchAll(q: String) {
        clearScreen()
        heading("Searching all repositories…")
        lifecycleScope.launch {
            // Each hit pairs the repository with the add-on; null means the host could not be
            // reached.
            val hits = withContext(Dispatchers.IO) { KodiClient.searchAllRepos(this@AddonStoreActivity, q) }
            clearScreen()
            heading("Results for \"$q\"")
            if (hits == null) {
                heading("Couldn't reach the add-on host.", size = 18f, color = Colors.TEXT_SECONDARY)
                row("Back", null) { loadRepos() }
                return@launch
            }
            if (hits.isEmpty()) {
                heading(
                    "Nothing matching that in any of the ${repos.size} repositories. " +
                        "If you expected it here, the repository that carries it may not be " +
                        "registered yet — repos are added on the server with tools/kodi-addon.sh.",
                    size = 16f, color = Colors.TEXT_SECONDARY,
                )
                row("Search again", null) { promptSearchAll() }
                row("Back", null) { loadRepos() }
                return@launch
            }
            heading("${hits.size} found", size = 20f, color = Colors.TEXT_SECONDARY)
            for ((repo, a) in hits) {
                val warn = if (a.supportedHere) "" else "⚠ "
                row(
                    label = "$warn${badgeFor(a)}  ${KodiText.clean(a.name)}${if (a.installed) "  ✓" else ""}",
                    sub = (if (a.installed) "installed" else a.version) + " · in ${repo.name}" +
                        if (a.summary.isBlank()) "" else " · ${KodiText.clean(a.summary).take(60)}",
                ) {
                    // An installed hit reruns the same query; others confirm with an empty filter,
                    // so Back from the confirm screen shows that repository unfiltered.
                    if (a.installed) searchAll(q) else confirmInstall(repo, a, "")
                }
            }
            row("Search again", null) { promptSearchAll() }
            row("Back", null) { loadRepos() }
        }
    }

    private fun promptSearch(repo: KodiClient.Repo) {
        val field = searchField("Type to filter, then press Done") { q -> browse(repo, q) }
        clearScreen()
        heading(repo.name)
        container.addView(field)
        row("Search", null) { browse(repo, field.text.toString().trim()) }
        // Back returns to the unfiltered catalogue.
        row("Back", null) { browse(repo) }
        field.requestFocus()
    }

    // ── confirm + install ────────────────────────────────────────────

    private fun confirmInstall(repo: KodiClient.Repo, a: KodiClient.RepoAddon, filter: String) {
        clearScreen()
        val kind = kindOf(a)
        heading("${badgeFor(a)}  ${KodiText.clean(a.name)}")
        heading(a.id, size = 14f, color = Colors.TEXT_TERTIARY)
        if (!a.supportedHere) {
            heading(
                "⚠  THIS WILL NOT RUN HERE.\n\n" +
                    "${a.kind.ifBlank { "This" }} add-ons are built into Kodi itself " +
                    "(compiled C++), and Blazing TV runs Kodi add-ons written in " +
                    "Python. It will install without error and then do nothing.\n\n" +
                    "For a TV guide, use Live TV & Guide on Home — it has its own " +
                    "EPG and needs no add-on.",
                size = 16f, color = Colors.LIVE,
            )
        }
        // What this IS, and what will happen after — because installing a
        // repository does nothing visible, and the user has no way to know that
        // without being told.
        val after = when (kind) {
            Kind.ADDON -> "An add-on. Once installed it appears on Home and you can open it."
            Kind.REPOSITORY ->
                "A repository — a CATALOGUE of add-ons, not content itself. It will " +
                    "NOT appear on Home. After installing, come back to this screen and " +
                    "open it to install the actual add-ons inside."
            Kind.LIBRARY ->
                "A library — support code other add-ons depend on. It will NOT appear " +
                    "on Home and there is nothing to open. You rarely need to install " +
                    "one by hand; add-ons pull their own."
        }
        heading(after, size = 16f, color = Colors.TEXT_SECONDARY)
        if (a.summary.isNotBlank()) heading(KodiText.clean(a.summary), size = 16f, color = Colors.TEXT_SECONDARY)
        if (a.requires.isNotEmpty()) {
            heading("Also installs: ${a.requires.joinToString(", ")}", size = 14f, color = Colors.TEXT_TERTIARY)
        }
        heading(
            "This installs code on the Blazing TV server, so it needs the parental PIN.",
            size = 14f, color = Colors.TEXT_TERTIARY,
        )
        // Added first among rows, so Install takes focus; its second line shows the version.
        row("Install", a.version) { doInstall(repo, a, filter) }
        row("Back", null) { browse(repo, filter) }
    }

    /**
     * The filter is carried through so every Back returns to the same catalogue view.
     */
    private fun doInstall(repo: KodiClient.Repo, a: KodiClient.RepoAddon, filter: String) {
        // When the check fails, no install request is made and only a Back row is offered.
        if (!ProfileClient.canShowAdult()) {
            clearScreen()
            heading(a.name)
            heading(
                "Enter the parental PIN from the profile screen first — installing add-ons is restricted to the account holder.",
                size = 16f, color = Colors.TEXT_SECONDARY,
            )
            row("Back", null) { browse(repo, filter) }
            return
        }
        clearScreen()
        heading(a.name)
        container.addView(TextView(this).apply { text = "Installing ${a.name}…"; UiKit.styleState(this, UiKit.State.LOADING) })

        lifecycleScope.launch {
            // A null result is read as the server being unreachable.
            val r = withContext(Dispatchers.IO) { KodiClient.install(this@AddonStoreActivity, repo.id, a.id) }
            clearScreen()
            heading(a.name)
            if (r == null) {
                heading("Couldn't reach the server.", size = 16f, color = Colors.TEXT_SECONDARY)
            } else if (r.installed.isEmpty() && r.failed.isNotEmpty()) {
                heading("Install failed: ${r.failed.first()}", size = 16f, color = Colors.LIVE)
            } else {
                // Counts every entry in r.installed, so the number can exceed one.
                heading(
                    "Installed ${r.installed.size} add-on(s).",
                    size = 18f, color = Colors.TEXT_PRIMARY,
                )
                // Say what actually happened for each kind of add-on.
                val outcome = when (kindOf(a)) {
                    Kind.ADDON ->
                        if (r.runnable) "It's on Home now — go back and look for it."
                        else "Note: the server reports this one isn't runnable, so it won't appear on Home."
                    Kind.REPOSITORY ->
                        "This is a REPOSITORY, so nothing new will appear on Home. " +
                            "Go back to Add-ons, open it, and install the add-ons inside it."
                    Kind.LIBRARY ->
                        "This is a LIBRARY — support code for other add-ons. Nothing " +
                            "will appear on Home and there is nothing to open."
                }
                heading(outcome, size = 16f, color = Colors.TEXT_SECONDARY)
                if (r.failed.isNotEmpty()) {
                    heading("Some dependencies failed: ${r.failed.joinToString(", ")}",
                        size = 14f, color = Colors.TEXT_TERTIARY)
                }
                if (r.missingFromRepo.isNotEmpty()) {
                    heading(
                        "Not carried by this repository: ${r.missingFromRepo.joinToString(", ")}. " +
                            "It may still work, or may need another repository.",
                        size = 14f, color = Colors.TEXT_TERTIARY,
                    )
                }
                heading(
                    if (r.runnable) "It's on the Home screen now."
                    else "Installed, but it isn't something that can be browsed directly (usually a library another add-on needs).",
                    size = 14f, color = Colors.TEXT_TERTIARY,
                )
            }
            // Returns to the same repository with the filter kept.
            row("Back to ${repo.name}", null) { browse(repo, filter) }
            // Closes this screen and goes back to the one that started it.
            row("Done", null) { finish() }
        }
    }
}
