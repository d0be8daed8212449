/*
 * Builds one scrolling settings screen in code, section by section, in the order onCreate calls
 * the section builders. Each section adds its views to root through the helpers section, input and
 * button, which always append to the end of the column, so call order is screen order. Each
 * setting is written as soon as it changes: source filters go through SourceFilters, the add-on
 * URL through AddonConfig, and the Kodi address straight into the "blazing" preferences. Slow
 * work, such as the add-on sync and adding a playlist, runs on the IO dispatcher.
 */
package com.torradex.blazingtv

import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Settings & Updates: add-on URL, source filters, theme, Kodi bridge, live playlists, profile, version. */
class MainActivity : AppCompatActivity() {
    private lateinit var root: LinearLayout
    /**
     * In-memory copy of the source filters. onCreate replaces it with the stored filters before
     * filterSection reads it, and every change is saved at once.
     */
    private var filters = SourceFilters.Prefs()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(48), dp(28), dp(48), dp(56))
        }
        setContentView(ScrollView(this).apply {
            UiKit.styleScreen(this); isVerticalScrollBarEnabled = false; addView(root)
        })
        // The filters must be loaded before filterSection builds its button labels from them.
        filters = SourceFilters.load(this)
        root.addView(TextView(this).apply { text = "Settings & Updates"; UiKit.styleScreenTitle(this) })
        addonSection()
        filterSection()
        themeSection()
        kodiSection()
        liveSection()
        section("Profile")
        button("Restore hidden rows") {
            SourceFilters.clearHiddenRows(this); toast("Hidden rows restored.")
        }
        button("Parental settings") {
            // The parental screen belongs to the active profile; with no profile chosen, only a
            // toast is shown.
            val p = ProfileClient.activeProfile
            if (p == null) toast("Choose a profile first.")
            else startActivity(ParentalSettingsActivity.intent(this, p.id))
        }
        button("Switch profile") {
            startActivity(HomeActivity.switchProfileIntent(this))
            // This screen is finished, so it no longer sits on the back stack behind the profile
            // switch.
            finish()
        }
        section("About")
        root.addView(TextView(this).apply {
            text = "Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) · ${BuildConfig.CHANNEL} channel"
            UiKit.styleBody(this)
        })
    }

    private fun addonSection() {
        section("Add-on")
        val field = input("https://…/manifest.json")
        // The status starts with the sync message because the sync call at the end of this section
        // runs as soon as the screen opens.
        val status = TextView(this).apply { text = "Syncing with your account…"; UiKit.styleMeta(this) }
        root.addView(status)
        // Runs work off the main thread. A non-null string is an error and is shown as is; null
        // shows done. The field is then refilled from the stored "addonUrl", so it shows the value
        // that was kept rather than the text that was typed.
        fun call(work: () -> String?, done: String) = lifecycleScope.launch {
            val err = withContext(Dispatchers.IO) { work() }
            status.text = err ?: done
            field.setText(prefs().getString("addonUrl", ""))
        }
        button("Save add-on URL") { call({ AddonConfig.save(this, field.text.toString()) }, "Add-on URL saved.") }
        button("Reset to default", UiKit.Tone.QUIET) { call({ AddonConfig.reset(this) }, "Add-on URL reset.") }
        // The URL field starts empty and gets its text only when this sync finishes, whether or
        // not it succeeds.
        call({ if (AddonConfig.syncFromFleet(this)) null else "Couldn't sync with your account." }, "Synced with your account.")
    }

    private fun filterSection() {
        section("Sources")
        val summary = TextView(this).apply { UiKit.styleMeta(this) }
        root.addView(summary)
        // Rewrites the one-line summary from the current filters after each change.
        fun show() { summary.text = "Filters: ${SourceFilters.summary(filters)}" }
        show()
        fun option(label: () -> String, change: (SourceFilters.Prefs) -> SourceFilters.Prefs) {
            // The click handler is replaced below because the button has to update its own label.
            val b = button(label()) {}
            b.setOnClickListener {
                // filters is replaced first, so label() and show() read the new value; the change
                // is also saved right away.
                filters = change(filters); SourceFilters.save(this, filters); b.text = label(); show()
            }
        }
        // Moves to the next ladder entry and wraps at the end: with a three-entry ladder, the
        // third value goes back to index 0. A value not in the ladder gives indexOf -1, which also
        // lands on index 0.
        fun next(ladder: List<Int>, v: Int) = ladder[(ladder.indexOf(v) + 1) % ladder.size]
        // 0 means no limit and is shown as Any; any other value gets the unit appended, so 720
        // with "p" gives 720p.
        fun limit(v: Int, unit: String) = if (v == 0) "Any" else "$v$unit"
        option({ "Minimum quality: ${limit(filters.minHeight, "p")}" }) { it.copy(minHeight = next(SourceFilters.HEIGHT_LADDER, it.minHeight)) }
        option({ "Minimum seeders: ${limit(filters.minSeeders, "")}" }) { it.copy(minSeeders = next(SourceFilters.SEEDER_LADDER, it.minSeeders)) }
        option({ "Maximum size: ${limit(filters.maxSizeGb, " GB")}" }) { it.copy(maxSizeGb = next(SourceFilters.SIZE_LADDER, it.maxSizeGb)) }
        // Each on/off filter flips its flag on every press.
        option({ "Instant (cached) only: ${onOff(filters.noUncached)}" }) { it.copy(noUncached = !it.noUncached) }
        option({ "Hide HEVC: ${onOff(filters.noHevc)}" }) { it.copy(noHevc = !it.noHevc) }
        option({ "Hide AV1: ${onOff(filters.noAv1)}" }) { it.copy(noAv1 = !it.noAv1) }
        option({ "English audio only: ${onOff(filters.noForeign)}" }) { it.copy(noForeign = !it.noForeign) }
        // Auto-next is stored as its own setting outside Prefs, so it is read back after each
        // toggle instead of being tracked in filters.
        val auto = button("") {}
        auto.text = "Auto-next episode: ${onOff(SourceFilters.autoNextEpisode(this))}"
        auto.setOnClickListener {
            SourceFilters.setAutoNextEpisode(this, !SourceFilters.autoNextEpisode(this))
            auto.text = "Auto-next episode: ${onOff(SourceFilters.autoNextEpisode(this))}"
        }
    }

    private fun themeSection() {
        section("Theme")
        val current = ThemeManager.currentId(this)
        val row = LinearLayout(this)
        for (p in ThemeManager.palettes) {
            row.addView(Button(this).apply {
                // The current palette is marked with brackets and the primary tone.
                text = if (p.id == current) "[${p.label}]" else p.label
                UiKit.styleButton(this, if (p.id == current) UiKit.Tone.PRIMARY else UiKit.Tone.SECONDARY)
                // The activity is recreated only when ThemeManager.set returns true, which
                // rebuilds the whole screen in the new colours.
                setOnClickListener { if (ThemeManager.set(this@MainActivity, p.id)) recreate() }
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { rightMargin = dp(12) })
        }
        root.addView(row)
    }

    private fun kodiSection() {
        section("Kodi bridge")
        val field = input("https://…")
        // Prefilled with the saved address; the field is empty when none has been saved.
        field.setText(prefs().getString("kodiBase", ""))
        button("Save Kodi address") {
            // The address is stored trimmed, and apply() writes it in the background.
            prefs().edit().putString("kodiBase", field.text.toString().trim()).apply()
            toast("Kodi address saved.")
        }
    }

    private fun liveSection() {
        section("Live TV playlist (M3U)")
        val name = input("Name")
        val url = input("Playlist URL")
        val epg = input("Guide (EPG) URL, optional")
        button("Add playlist") {
            lifecycleScope.launch {
                val err = withContext(Dispatchers.IO) {
                    // Sends the trimmed fields with the kind "m3u" and two null arguments; a
                    // non-null result is error text, which the toast shows.
                    LiveClient.addSource(this@MainActivity, "m3u", name.text.toString().trim(),
                        url.text.toString().trim(), null, null, epg.text.toString().trim())
                }
                // The fields keep their text after a playlist is added.
                toast(err ?: "Playlist added.")
            }
        }
    }

    private fun section(title: String) = root.addView(TextView(this).apply {
        text = title; UiKit.styleSectionTitle(this); setPadding(0, dp(28), 0, dp(10))
    })

    private fun input(hint: String) = EditText(this).apply {
        this.hint = hint
        // Every input uses the URI keyboard variation, the name field included.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        isSingleLine = true
        UiKit.styleInput(this)
        setPadding(dp(14), dp(10), dp(14), dp(10))
        // Each input is added to root as it is created, so callers only need to keep the returned
        // field.
        root.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
    }

    private fun button(label: String, tone: UiKit.Tone = UiKit.Tone.SECONDARY, onClick: () -> Unit) = Button(this).apply {
        text = label
        UiKit.styleButton(this, tone)
        setOnClickListener { onClick() }
        // Buttons are also appended to root as they are made; the returned Button lets a caller
        // relabel it or replace its listener.
        root.addView(this, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
    }

    /**
     * The preferences file that holds the "addonUrl" and "kodiBase" values read on this screen.
     */
    private fun prefs() = getSharedPreferences("blazing", MODE_PRIVATE)
    private fun onOff(b: Boolean) = if (b) "ON" else "OFF"
    /**
     * Toasts on this screen use the long duration.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
