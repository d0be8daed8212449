/*
 * Turns an addon card into an anime card backed by Kitsu metadata. A card whose id already starts
 * with "kitsu:" is used as is. Any other card is resolved by searching its title, and
 * chooseCandidate picks one result from that search. The series metadata for the chosen id then
 * fills each field, falling back to the card's own value when a field is blank. No state is kept
 * between calls, and every failed lookup or parse still returns the card retyped as "anime".
 */
package com.torradex.blazingtv

import java.net.URLEncoder
import org.json.JSONObject

// Resolves a Kitsu anime id for a card, then fills the card in from the addon's own metadata.
object AnimeContent {
    private val imdbId = Regex("""tt\d{5,}""", RegexOption.IGNORE_CASE)

    fun hydrate(card: AddonClient.Meta): AddonClient.Meta {
        // When the title search finds nothing, the card is returned with its original id and only
        // its type changed.
        val animeId = if (card.id.startsWith("kitsu:", ignoreCase = true)) card.id else resolveKitsuId(card.name)
            ?: return asAnime(card)
        val body = Net.getText("${Catalogs.KITSU}/meta/series/${encPath(animeId)}.json")
            ?: return asAnime(card.copy(id = animeId))
        return try {
            val meta = JSONObject(body).optJSONObject("meta") ?: return asAnime(card.copy(id = animeId))
            AddonClient.Meta(
                id = imdbId.find(meta.text("imdb_id"))?.value ?: animeId,
                type = "anime",
                name = meta.text("name").ifBlank { card.name },
                poster = meta.text("poster").ifBlank { card.poster.orEmpty() }.nonBlankOrNull(),
                background = meta.text("background").ifBlank { card.background.orEmpty() }.nonBlankOrNull(),
                description = meta.text("description").ifBlank { card.description.orEmpty() }.nonBlankOrNull(),
                releaseInfo = meta.text("releaseInfo").ifBlank { meta.text("year") }
                    .ifBlank { card.releaseInfo.orEmpty() }.nonBlankOrNull(),
                imdbRating = meta.text("imdbRating").ifBlank { card.imdbRating.orEmpty() }.nonBlankOrNull()
            )
        } catch (_: Exception) {
            asAnime(card.copy(id = animeId))
        }
    }

    private fun String.nonBlankOrNull() = ifBlank { null }

    private fun resolveKitsuId(title: String): String? {
        val query = title.trim()
        if (query.isBlank()) return null
        // URLEncoder writes spaces as "+", which is rewritten to "%20" for the URL path, so "Death
        // Note" becomes "Death%20Note".
        val encoded = URLEncoder.encode(query, "UTF-8").replace("+", "%20")
        val body = Net.getText("${Catalogs.KITSU}/catalog/series/kitsu-anime-list/search=$encoded.json") ?: return null
        return try {
            val arr = JSONObject(body).optJSONArray("metas") ?: return null
            // Items that are not objects, or whose id lacks the "kitsu:" prefix, become null and
            // are dropped by filterNotNull.
            val candidates = List(arr.length()) { i ->
                val item = arr.optJSONObject(i) ?: return@List null
                val id = item.text("id")
                if (!id.startsWith("kitsu:")) return@List null
                Candidate(id, item.text("name"), item.text("type"))
            }.filterNotNull()
            chooseCandidate(query, candidates)?.id
        } catch (_: Exception) {
            null
        }
    }

    internal fun chooseCandidate(title: String, candidates: List<Candidate>): Candidate? {
        // Prefers "series" or "anime" entries, ignoring case, but falls back to the whole list
        // when none has either type.
        val typed = candidates.filter { it.type.equals("series", true) || it.type.equals("anime", true) }
            .ifEmpty { candidates }
        val wanted = normalizedTitle(title)
        // Takes the first exact normalized-title match, otherwise the first preferred candidate,
        // and gives null only for an empty list.
        return typed.firstOrNull { normalizedTitle(it.name) == wanted } ?: typed.firstOrNull()
    }

    /**
     * Example: "Attack on Titan Season 2 (Dub)" loses "(dub)", then "season 2", then punctuation
     * and extra spaces, leaving "attack on titan".
     */
    internal fun normalizedTitle(value: String): String =
        value.lowercase().replace(Regex("""\([^)]*(?:dub|sub|season|part)[^)]*\)"""), " ")
            .replace(Regex("""\b(?:season|part|cour)\s*\d+\b"""), " ")
            .replace(Regex("""[^a-z0-9]+"""), " ").trim()

    /**
     * A missing key, a JSON null and the literal string "null" all read as "", and other values
     * come back trimmed.
     */
    private fun JSONObject.text(key: String): String =
        if (isNull(key)) "" else optString(key).let { if (it == "null") "" else it }.trim()

    private fun asAnime(meta: AddonClient.Meta) = if (meta.type == "anime") meta else meta.copy(type = "anime")
    private fun encPath(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    data class Candidate(val id: String, val name: String, val type: String)
}
