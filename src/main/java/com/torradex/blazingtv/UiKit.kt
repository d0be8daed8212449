/*
 * Applies shared text sizes, colours and backgrounds to code-built views, chosen by role: screen
 * title, section title, body, meta line, state message, button tone and input. Button and input
 * backgrounds are state lists built from rounded boxes, so D-pad focus shows as an accent outline
 * without any listener.
 */
package com.torradex.blazingtv

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView

/**
 * Shared look of the screens built in code. Colours are read from Colors at call time, so a theme
 * change shows on the next call. Only looks are set: padding, gravity, line limits and listeners stay
 * the caller's.
 */
object UiKit {
    /**
     * LOADING is muted, ERROR is bold in the accent colour, and EMPTY uses the faintest text
     * colour.
     */
    enum class State { LOADING, ERROR, EMPTY }

    /**
     * Each tone sets a fill and text pair; all tones share the same focused and disabled looks.
     */
    enum class Tone { PRIMARY, SECONDARY, QUIET, DANGER }

    fun styleScreen(view: View) = view.setBackgroundColor(Colors.BG_BASE)

    fun styleScreenTitle(tv: TextView, showBar: Boolean = true) {
        text(tv, 30f, Colors.TEXT_PRIMARY, Typeface.BOLD)
        // The bar is a rounded 5 by 30 dp accent block drawn at the start of the text. Without it,
        // both the drawable and its padding are cleared, so restyling a title never leaves an old
        // bar behind.
        val bar = if (showBar) GradientDrawable().apply {
            setColor(Colors.ACCENT)
            cornerRadius = dp(tv, 2).toFloat()
            setSize(dp(tv, 5), dp(tv, 30))
        } else null
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(bar, null, null, null)
        tv.compoundDrawablePadding = if (showBar) dp(tv, 14) else 0
    }

    fun styleSectionTitle(tv: TextView) = text(tv, 20f, Colors.TEXT_PRIMARY, Typeface.BOLD)

    fun styleBody(tv: TextView) = text(tv, 16f, Colors.TEXT_PRIMARY, Typeface.NORMAL)

    fun styleMeta(tv: TextView) = text(tv, 14f, Colors.TEXT_SECONDARY, Typeface.NORMAL)

    /** The same view may go LOADING -> ERROR, so every call sets the whole look. */
    fun styleState(tv: TextView, state: State) {
        val color = when (state) {
            State.LOADING -> Colors.TEXT_SECONDARY
            State.ERROR -> Colors.ACCENT
            State.EMPTY -> Colors.TEXT_TERTIARY
        }
        text(tv, 18f, color, if (state == State.ERROR) Typeface.BOLD else Typeface.NORMAL)
        // Clears any background, so a line restyled from another role shows no box.
        tv.background = null
    }

    fun styleButton(button: TextView, tone: Tone = Tone.SECONDARY) {
        val (fill, textColor) = when (tone) {
            Tone.PRIMARY -> Colors.ACCENT to Colors.TEXT_PRIMARY
            Tone.SECONDARY -> Colors.BG_RAISED to Colors.TEXT_PRIMARY
            Tone.QUIET -> Colors.BG_BASE to Colors.TEXT_SECONDARY
            Tone.DANGER -> Colors.ACCENT_SOFT to Colors.ACCENT
        }
        // Buttons are made focusable so the D-pad can reach them, and their text is shown as
        // written rather than in capitals.
        button.isFocusable = true
        button.isAllCaps = false
        button.textSize = 16f
        // A state list uses the first entry that matches, so focused wins over disabled, and the
        // empty state set, which matches everything, must come last.
        button.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), box(button, Colors.BG_RAISED_HI, Colors.ACCENT))
            addState(intArrayOf(-android.R.attr.state_enabled), box(button, Colors.BG_SUNKEN, null))
            addState(intArrayOf(), box(button, fill, null))
        }
        // Text colours follow the same order: primary when focused, tertiary when disabled,
        // otherwise the tone's own colour.
        button.setTextColor(ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(Colors.TEXT_PRIMARY, Colors.TEXT_TERTIARY, textColor),
        ))
    }

    fun styleInput(input: EditText) {
        text(input, 18f, Colors.TEXT_PRIMARY, Typeface.NORMAL)
        input.setHintTextColor(Colors.TEXT_TERTIARY)
        input.background = StateListDrawable().apply {
            // Inputs always have a sunken fill; only the outline changes to the accent colour on
            // focus.
            addState(intArrayOf(android.R.attr.state_focused), box(input, Colors.BG_SUNKEN, Colors.ACCENT))
            addState(intArrayOf(), box(input, Colors.BG_SUNKEN, Colors.BG_RAISED_HI))
        }
    }

    fun applyCardFocus(card: View, extra: ((Boolean) -> Unit)? = null) = CardFocus.apply(card, extra)

    fun dp(v: View, dp: Int): Int = dpPx(v, dp)

    private fun text(tv: TextView, sizeSp: Float, color: Int, style: Int) {
        tv.textSize = sizeSp
        tv.setTextColor(color)
        tv.setTypeface(Typeface.DEFAULT, style)
    }

    /**
     * Rounded 10 dp box with an optional 3 dp outline.
     */
    private fun box(v: View, fill: Int, stroke: Int?) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(v, 10).toFloat()
        if (stroke != null) setStroke(dp(v, 3), stroke)
    }
}
