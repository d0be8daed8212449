/*
 * Runs a PIN prompt in one of two flows, chosen by whether the intent carries a profile id. Both
 * flows draw each step with page, which clears the column, rebuilds the title, field, OK button
 * and status line, and passes the entered digits and the status line to a step callback. Verify
 * checks the PIN off the main thread and finishes with the unlock token. Set mode asks for the PIN
 * twice and finishes with the new PIN. Leaving without a result gives the caller the default
 * cancelled result.
 */
package com.torradex.blazingtv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * PIN entry. Verify mode ([intent]) checks a profile's PIN and returns "unlockToken";
 * set mode ([setIntent]) asks for a new PIN twice and returns "newPin". BACK cancels.
 */
class PinActivity : AppCompatActivity() {

    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            UiKit.styleScreen(this)
            setPadding(dp(48), dp(28), dp(48), dp(28))
        }
        setContentView(root)
        val id = intent.getStringExtra(EXTRA_PROFILE_ID)
        // A missing name still opens verify mode, with an empty name in the title.
        if (id != null) verify(id, intent.getStringExtra(EXTRA_PROFILE_NAME).orEmpty()) else askNew(null)
    }

    /** One entry step: title, digits-only field, OK and a status line; an empty entry is refused here. */
    private fun page(title: String, message: String?, onEntered: (String, TextView) -> Unit) {
        root.removeAllViews()
        root.addView(TextView(this).apply { text = title; UiKit.styleScreenTitle(this) })
        val input = EditText(this).apply {
            // Number keyboard with masked digits.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            UiKit.styleInput(this)
        }
        val status = TextView(this).apply {
            // The status line has the error look from the start, because its only prefilled text
            // is the mismatch message.
            text = message.orEmpty(); UiKit.styleState(this, UiKit.State.ERROR)
        }
        val ok = Button(this).apply {
            text = "OK"
            UiKit.styleButton(this, UiKit.Tone.PRIMARY)
            setOnClickListener {
                val pin = input.text.toString()
                if (pin.isEmpty()) status.text = "Enter a PIN first." else onEntered(pin, status)
            }
        }
        // The keyboard's action key works as OK, so empty entries are refused there too.
        input.setOnEditorActionListener { _, _, _ -> ok.performClick() }
        // Field, button and status are stacked with 16 dp between them.
        for (v in listOf(input, ok, status)) root.addView(v, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(16) })
        input.requestFocus()
    }

    private fun verify(profileId: String, name: String) = page("Enter PIN for $name", null) { pin, status ->
        UiKit.styleState(status, UiKit.State.LOADING); status.text = "Checking…"
        // The status shows the loading look during the check and goes back to the error look after
        // a refusal; the field keeps its text.
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { ProfileClient.verifyPin(this@PinActivity, profileId, pin) }
            // On success the token is returned under "unlockToken" and the screen closes.
            if (r.ok) {
                setResult(RESULT_OK, Intent().putExtra("unlockToken", r.unlockToken))
                finish()
                return@launch
            }
            UiKit.styleState(status, UiKit.State.ERROR)
            // A lock is reported before a remaining-attempt count; with neither, the check itself
            // failed.
            status.text = when {
                r.lockedUntil != null -> "Too many tries. Locked until ${r.lockedUntil}."
                r.attemptsLeft != null -> "Wrong PIN. ${r.attemptsLeft} attempts left."
                else -> "Couldn't check the PIN."
            }
        }
    }

    /**
     * The explicit Unit type is needed because askNew calls itself inside its own body. The first
     * PIN is held in the lambda while the second page shows; a mismatch starts over from the first
     * page with a message.
     */
    private fun askNew(message: String?): Unit = page("Enter a new PIN", message) { pin, _ ->
        page("Enter the new PIN again", null) { again, _ ->
            if (again != pin) askNew("The PINs don't match. Try again.")
            else { setResult(RESULT_OK, Intent().putExtra("newPin", pin)); finish() }
        }
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        private const val EXTRA_PROFILE_ID = "profileId"
        private const val EXTRA_PROFILE_NAME = "profileName"

        fun intent(ctx: Context, profileId: String, profileName: String): Intent =
            Intent(ctx, PinActivity::class.java)
                .putExtra(EXTRA_PROFILE_ID, profileId).putExtra(EXTRA_PROFILE_NAME, profileName)

        // Carries no profile extra, so onCreate picks set mode.
        fun setIntent(ctx: Context): Intent = Intent(ctx, PinActivity::class.java)
    }
}
