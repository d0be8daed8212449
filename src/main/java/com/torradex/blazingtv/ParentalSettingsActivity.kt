/*
 * Shows and edits the parental settings of one profile, chosen by an id passed in the launching
 * intent. onCreate builds a scrolling column, load fetches the profile list off the main thread
 * and picks the matching profile, and render rebuilds every control from that snapshot. The
 * setting buttons call apply, which patches the profile and re-renders on success. Raising limits,
 * changing or removing a PIN, and deleting a PIN-protected profile first go through
 * requireUnlockThen or collectNewPin. Those store a callback in a pending field, and the matching
 * activity-result launcher later hands it the unlock token or new PIN.
 */
package com.torradex.blazingtv

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Per-profile parental controls + deletion. Changes go through
 * [ProfileClient.patchProfile]; PIN-locked changes are unlocked via [PinActivity].
 */
class ParentalSettingsActivity : AppCompatActivity() {

    private lateinit var root: LinearLayout
    private lateinit var profileId: String
    private var profile: ProfileClient.Profile? = null

    /**
     * Holds the action to run with the unlock token once PIN verification returns. It is a single
     * slot, so each launch replaces whatever was stored before.
     */
    private var pendingUnlockAction: ((String) -> Unit)? = null

    private val pinVerifyLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val action = pendingUnlockAction
            // Cleared before the result is checked, so a cancelled verification drops the action
            // instead of leaving it to fire on a later result.
            pendingUnlockAction = null
            if (result.resultCode == RESULT_OK) {
                // The action runs only on RESULT_OK with both a token and a stored action. A
                // cancel or a missing extra does nothing silently.
                val token = result.data?.getStringExtra("unlockToken")
                if (token != null && action != null) action(token)
            }
        }

    /**
     * Same hand-off as pendingUnlockAction, but it carries the newly entered PIN from the set-PIN
     * screen.
     */
    private var pendingPinAction: ((String) -> Unit)? = null

    private val pinSetLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val action = pendingPinAction
            pendingPinAction = null
            if (result.resultCode == RESULT_OK) {
                val pin = result.data?.getStringExtra("newPin")
                if (pin != null && action != null) action(pin)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a profile id the activity finishes, and return leaves onCreate before root is
        // assigned or load runs.
        profileId = intent.getStringExtra(EXTRA_PROFILE_ID) ?: run { finish(); return }

        val scroll = ScrollView(this).apply {
            UiKit.styleScreen(this)
            // The bottom padding lets the last button scroll clear of the screen edge.
            // clipToPadding = false still draws children inside that padding.
            clipToPadding = false; setPadding(0, 0, 0, dp(56)); isVerticalScrollBarEnabled = false
        }
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(48), dp(28), dp(48), dp(28))
        }
        scroll.addView(root)
        setContentView(scroll)
        load()
    }

    private fun load() {
        // Clearing first lets a retry replace the error screen instead of stacking under it.
        root.removeAllViews()
        val busy = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            indeterminateTintList = ColorStateList.valueOf(Colors.ACCENT); isIndeterminate = true
        }
        root.addView(busy, fullWidthParams())
        root.addView(TextView(this).apply {
            text = "Loading profile settings…"; UiKit.styleState(this, UiKit.State.LOADING)
        }, fullWidthParams(dp(12)))

        lifecycleScope.launch {
            // listProfiles runs on the IO dispatcher, and the code after it resumes on
            // lifecycleScope's main dispatcher, so views can be touched there.
            val result = withContext(Dispatchers.IO) { ProfileClient.listProfiles(this@ParentalSettingsActivity) }
            // A non-Ok result and an Ok list without this id both give null, so both lead to the
            // same error screen.
            val p = (result as? ProfileClient.ListResult.Ok)?.profiles?.firstOrNull { it.id == profileId }
            if (p == null) {
                root.removeAllViews()
                root.addView(errorLabel("Couldn't load this profile."), fullWidthParams())
                val retry = Button(this@ParentalSettingsActivity).apply {
                    text = "Try again"
                    setOnClickListener { load() }
                    UiKit.styleButton(this, tone = UiKit.Tone.PRIMARY)
                    // Focusing the retry button means it can be pressed without first navigating
                    // to it.
                    requestFocus()
                }
                root.addView(retry, fullWidthParams(dp(12)))
                return@launch
            }
            profile = p
            render(p)
        }
    }

    /**
     * Every click handler below captures p, so they act on the values from this render until apply
     * succeeds and calls render again.
     */
    private fun render(p: ProfileClient.Profile) {
        root.removeAllViews()

        root.addView(TextView(this).apply {
            text = p.name
            setPadding(0, 0, 0, dp(24))
            UiKit.styleScreenTitle(this, showBar = true)
        }, fullWidthParams())

        // Kids profile
        val kidsBtn = Button(this).apply {
            text = "Kids profile: ${onOff(p.isKids)}"
            setOnClickListener { apply(isKids = !p.isKids, after = {}) }
        }
        UiKit.styleButton(kidsBtn)

        // Max rating selector
        val ratingTitle = TextView(this).apply {
            text = "Rating limit"; UiKit.styleSectionTitle(this)
        }
        val ratingRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // The weight sum equals the number of ratings and each button has weight 1, so with
            // four ratings each button takes a quarter of the row width, less its end margin.
            weightSum = ProfileClient.RATINGS.size.toFloat()
        }
        for (r in ProfileClient.RATINGS) {
            val selected = r == p.maxRating
            val b = Button(this).apply {
                text = if (r == p.maxRating) "[$r]" else r
                // On a kids profile the rating buttons are disabled, and so is the adult toggle
                // below.
                isEnabled = !p.isKids
                setOnClickListener {
                    if (r == p.maxRating) return@setOnClickListener
                    // Order in RATINGS decides whether a PIN is needed. With the current rating at
                    // index 1, choosing index 3 asks for the PIN, while choosing index 0 applies
                    // at once. If maxRating is not in RATINGS, indexOf gives -1, so every choice
                    // counts as a raise.
                    if (ProfileClient.RATINGS.indexOf(r) > ProfileClient.RATINGS.indexOf(p.maxRating)) {
                        requireUnlockThen(p) { token -> apply(maxRating = r, unlockToken = token, after = {}) }
                    } else {
                        apply(maxRating = r, after = {})
                    }
                }
            }
            UiKit.styleButton(b, tone = if (selected) UiKit.Tone.PRIMARY else UiKit.Tone.QUIET)
            ratingRow.addView(b, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = dp(8)
            })
        }

        val adultBtn = Button(this).apply {
            text = "Allow adult content: ${onOff(p.allowAdult)}"
            isEnabled = !p.isKids
            setOnClickListener {
                // Turning adult content off applies immediately; only turning it on needs an
                // unlock token.
                if (p.allowAdult) apply(allowAdult = false, after = {})
                else requireUnlockThen(p) { token -> apply(allowAdult = true, unlockToken = token, after = {}) }
            }
        }
        UiKit.styleButton(adultBtn)

        // PIN controls
        val pinBtn = Button(this).apply {
            text = if (p.hasPin) "Change PIN" else "Set PIN"
            setOnClickListener {
                // An existing PIN is verified first, then the new one is collected, and the token
                // and new PIN are sent in one patch.
                if (p.hasPin) {
                    requireUnlockThen(p) { token ->
                        collectNewPin { pin -> apply(pin = pin, unlockToken = token, after = {}) }
                    }
                } else {
                    collectNewPin { pin -> apply(pin = pin, after = {}) }
                }
            }
        }
        UiKit.styleButton(pinBtn)

        val clearPinBtn = Button(this).apply {
            text = "Remove PIN"
            // Removing is only offered when a PIN exists, since the unlock step needs that PIN.
            isEnabled = p.hasPin
            setOnClickListener {
                requireUnlockThen(p) { token -> apply(clearPin = true, unlockToken = token, after = {}) }
            }
        }
        UiKit.styleButton(clearPinBtn, tone = UiKit.Tone.QUIET)

        // Status line for saves / delete
        val status = TextView(this).apply {
            text = "Changes save at once."; UiKit.styleState(this, UiKit.State.EMPTY)
        }
        val deleteBtn = Button(this).apply {
            text = "Delete profile"
            setOnClickListener {
                // token is null when the profile has no PIN and a verified unlock token otherwise.
                fun doDelete(token: String?) {
                    // Shown only once the deletion runs, so a cancelled PIN check leaves the status
                    // as it was.
                    UiKit.styleState(status, UiKit.State.LOADING); status.text = "Deleting…"
                    lifecycleScope.launch {
                        val err = withContext(Dispatchers.IO) {
                            ProfileClient.deleteProfile(this@ParentalSettingsActivity, p.id, token)
                        }
                        if (err == null) {
                            // RESULT_OK tells the caller the profile is gone. On error the status
                            // line shows the message and the screen stays open.
                            setResult(RESULT_OK)
                            finish()
                        } else {
                            UiKit.styleState(status, UiKit.State.ERROR); status.text = err
                        }
                    }
                }
                // The PIN check is skipped when there is no PIN, because requireUnlockThen would
                // otherwise only show its toast and never delete.
                if (p.hasPin) requireUnlockThen(p) { token -> doDelete(token) } else doDelete(null)
            }
        }
        UiKit.styleButton(deleteBtn, tone = UiKit.Tone.DANGER)

        val done = Button(this).apply { text = "Done"; setOnClickListener { finish() } }
        UiKit.styleButton(done, tone = UiKit.Tone.PRIMARY)

        root.addView(kidsBtn, fullWidthParams())
        root.addView(ratingTitle, fullWidthParams(dp(28)))
        root.addView(ratingRow, fullWidthParams(dp(12)))
        root.addView(adultBtn, fullWidthParams(dp(16)))
        root.addView(pinBtn, fullWidthParams(dp(28)))
        root.addView(clearPinBtn, fullWidthParams(dp(12)))
        root.addView(status, fullWidthParams(dp(20)))
        root.addView(deleteBtn, fullWidthParams(dp(28)))
        root.addView(done, fullWidthParams(dp(12)))
    }

    /**
     * The callback does not run here: it runs later from pinVerifyLauncher, and only if
     * verification returns a token.
     */
    private fun requireUnlockThen(p: ProfileClient.Profile, onUnlocked: (String) -> Unit) {
        // Without a PIN there is nothing to verify, so ask for one to be set first.
        if (!p.hasPin) {
            // This same message appears for every gated action on a profile without a PIN,
            // including rating raises and deletion.
            showToast("Set a PIN first — adult access needs one to unlock.")
            return
        }
        // Stored before launching so the result callback can find it when PinActivity returns.
        pendingUnlockAction = onUnlocked
        pinVerifyLauncher.launch(PinActivity.intent(this, p.id, p.name))
    }

    /**
     * Runs onSet later with the entered PIN, via pinSetLauncher; a cancelled entry drops it.
     */
    private fun collectNewPin(onSet: (String) -> Unit) {
        pendingPinAction = onSet
        pinSetLauncher.launch(PinActivity.setIntent(this))
    }

    /**
     * Callers set only the fields they change and leave the rest null, and all of them are passed
     * to patchProfile together. after runs whether the patch succeeds or fails.
     */
    private fun apply(
        name: String? = null,
        isKids: Boolean? = null,
        maxRating: String? = null,
        allowAdult: Boolean? = null,
        pin: String? = null,
        clearPin: Boolean = false,
        unlockToken: String? = null,
        after: () -> Unit,
    ) {
        lifecycleScope.launch {
            val (updated, err) = withContext(Dispatchers.IO) {
                ProfileClient.patchProfile(
                    this@ParentalSettingsActivity, profileId,
                    name = name, isKids = isKids, maxRating = maxRating,
                    allowAdult = allowAdult, pin = pin, clearPin = clearPin, unlockToken = unlockToken
                )
            }
            // On success both the stored profile and the whole screen are replaced with the
            // server's copy. On failure a toast shows the error, or a fallback message, and the
            // old controls stay.
            if (updated != null) { profile = updated; render(updated) } else showToast(err ?: "Update failed")
            after()
        }
    }

    private fun showToast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }

    private fun onOff(b: Boolean) = if (b) "ON" else "OFF"

    private fun errorLabel(msg: String) = TextView(this).apply { text = msg; UiKit.styleState(this, UiKit.State.ERROR) }

    private fun fullWidthParams(topMargin: Int = 0) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            this.topMargin = topMargin
        }

    /**
     * Converts dp to pixels using the screen density and truncates, so at density 1.5, dp(28)
     * gives 42 px and dp(9) gives 13 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        // This key is shared by intent() and the lookup in onCreate, so both must use it.
        const val EXTRA_PROFILE_ID = "profileId"
        fun intent(ctx: Context, profileId: String) =
            Intent(ctx, ParentalSettingsActivity::class.java).putExtra(EXTRA_PROFILE_ID, profileId)
    }
}
