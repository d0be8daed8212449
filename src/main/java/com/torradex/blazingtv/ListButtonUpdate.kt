package com.torradex.blazingtv

import android.widget.Button
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * List button click handler: toggles [list] on a background thread (see
 * [toggleList]), then re-enables the button and labels it from the result.
 */
internal suspend fun updateListButton(
    button: Button,
    inLabel: String,
    addLabel: String,
    activity: DetailActivity,
    list: String,
) {
    // Only the toggle runs on IO. The button updates below resume on the caller's dispatcher.
    val result = withContext(Dispatchers.IO) { toggleList(activity, list) }
    // Re-enabled for every result, null included, so the user can retry.
    button.isEnabled = true
    button.text = when (result) {
        true -> inLabel
        false -> addLabel
        null -> "Couldn't save — try again"
    }
}
