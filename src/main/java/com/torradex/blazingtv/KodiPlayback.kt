package com.torradex.blazingtv

import android.content.Intent
import android.os.Bundle

/**
 * Put the resolved stream list onto a player launch [Intent] so the player can
 * move on to the next candidate when one fails.
 *
 * The scalar extras (`url`, `mimeType`, …) describe the FIRST candidate; the
 * remaining candidates are fanned out onto parallel-array extras. A no-op when
 * [candidates] is empty.
 */
fun Intent.putKodiPlayback(candidates: List<KodiClient.Resolved>): Intent {
    val plan = kodiPlaybackPlan(candidates) ?: return this
    val primary = plan.primary
    val rest = plan.fallbacks
    putExtra("url", primary.url)
    putExtra("mimeType", primary.mimetype)
    putExtra("httpHeaders", headersToBundle(primary.headers))
    // Typed DRM for the primary candidate.
    putExtra("drmScheme", primary.drmScheme)
    putExtra("drmLicenseUrl", primary.licenseUrl)
    putExtra("drmLicenseHeaders", headersToBundle(primary.licenseHeaders))
    // True if any candidate is live, not only the primary.
    putExtra("live", plan.isLive)
    // These lists are written even when there are no fallbacks, so the player sees empty lists.
    putStringArrayListExtra("urlFallbacks", ArrayList(rest.map { it.url }))
    // Nullable fields become empty strings so every fallback list holds exactly one entry per
    // fallback, and index i in each list describes the same candidate.
    putStringArrayListExtra("fallbackMimeTypes", ArrayList(rest.map { it.mimetype ?: "" }))
    putParcelableArrayListExtra("fallbackHttpHeaders", ArrayList(rest.map { headersToBundle(it.headers) }))
    putStringArrayListExtra("fallbackDrmSchemes", ArrayList(rest.map { it.drmScheme ?: "" }))
    putStringArrayListExtra("fallbackDrmLicenseUrls", ArrayList(rest.map { it.licenseUrl ?: "" }))
    putParcelableArrayListExtra(
        "fallbackDrmLicenseHeaders",
        ArrayList(rest.map { headersToBundle(it.licenseHeaders) })
    )
    return this
}

/**
 * The resolved stream list reshaped for the player: the first candidate plays
 * first and the remainder are fallbacks in order. [KodiPlaybackPlan.isLive] is
 * true when any candidate is live. Returns null when [candidates] is empty.
 */
fun kodiPlaybackPlan(candidates: List<KodiClient.Resolved>): KodiPlaybackPlan? {
    val primary = candidates.firstOrNull() ?: return null
    return KodiPlaybackPlan(
        primary = primary,
        fallbacks = candidates.drop(1),
        isLive = candidates.any { it.isLive },
    )
}

/**
 * An empty map gives an empty Bundle, never null.
 */
private fun headersToBundle(headers: Map<String, String>): Bundle = Bundle().apply {
    headers.forEach { (name, value) -> putString(name, value) }
}
