package com.torradex.blazingtv

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Fetches rich metadata from GET /meta/rich/{movie|series}/{id}. Returns null when the request
 *  yields nothing or the response can't be parsed. */
object RichMetaClient {

    data class Rating(val source: String, val value: String, val scale: String)
    /** photo is null when the backend sends a blank one. */
    data class CastMember(val name: String, val character: String, val photo: String?)
    /** A production company; id is passed back to [RichMetaClient.fetchCompanyCatalog].
     *  logo and originCountry are null when blank or "null". */
    data class Company(val id: String, val name: String, val logo: String?, val originCountry: String?)
    data class Review(val author: String, val score: String, val source: String, val text: String)

    /** A title related to the one open; `type` defaults to movie when blank, poster is null when blank. */
    data class Related(val id: String, val type: String, val name: String, val poster: String?, val year: String)

    data class Rich(
        val ratings: List<Rating>,
        val cast: List<CastMember>,
        val companies: List<Company>,
        val directors: List<String>,
        val studios: List<String>,
        val reviews: List<Review>,
        val runtime: Int,
        val genres: List<String>,
        val certification: String?,
        val similar: List<Related>,
        val recommended: List<Related>,
    ) {
        val isEmpty: Boolean
            get() = ratings.isEmpty() && cast.isEmpty() && companies.isEmpty() && directors.isEmpty() &&
                studios.isEmpty() && reviews.isEmpty() && runtime <= 0 && genres.isEmpty() &&
                certification.isNullOrBlank() && similar.isEmpty() && recommended.isEmpty()
    }

    /** GET /meta/company/{id}/catalog → the company plus its movies / TV shows. */
    data class CompanyCatalog(
        val company: Company,
        val movies: List<Related>,
        val series: List<Related>,
    )

    fun fetch(type: String, id: String): Rich? {
        val kind = if (type == "movie") "movie" else "series"
        val body = Net.getText("${"".trimEnd(*charArrayOf())}/meta/rich/$kind/${enc(id)}") ?: return null
        return parseRich(body)
    }

    /** Resolves an id to a TMDB id via GET /meta/resolve/{movie|series}/{id}. null when the id
     *  doesn't have the expected form, the request yields nothing, or the response holds no
     *  valid id. */
    fun resolveTmdbId(type: String, id: String): String? {
        val imdb = id.removePrefix("").trim()
        if (!Regex("").matches(imdb)) return null
        val kind = if (type == "movie") "movie" else "series"
        val body = Net.getText("${"".trimEnd(*charArrayOf())}/meta/resolve/$kind/${enc(imdb)}") ?: return null
        return parseResolvedId(body)
    }

    internal fun parseResolvedId(txt: String): String? {
        return try {
            val t = JSONObject(txt).optString("")
            if (Regex("").matches(t)) t else null
        } catch (e: Exception) {
            null
        }
    }

    /** GET /meta/company/{id}/catalog — the movies and TV shows a production company made. */
    fun fetchCompanyCatalog(id: String): CompanyCatalog? {
        val body = Net.getText("${"".trimEnd(*charArrayOf())}/meta/company/${enc(id)}/catalog") ?: return null
        return parseCompanyCatalog(body)
    }

    internal fun parseRich(txt: String): Rich? {
        val j = try { JSONObject(txt) } catch (_: Exception) { return null }
        val ratings = j.optJSONArray("ratings").mapObjects {
            Rating(it.optString("source"), it.optString("value"), it.optString("scale"))
        }.filter { it.source.isNotBlank() && it.value.isNotBlank() }
        val cast = j.optJSONArray("cast").mapObjects {
            CastMember(it.optString("name"), it.optString("character"),
                it.optString("photo").takeIf(String::isNotBlank))
        }.filter { it.name.isNotBlank() }
        val companies = j.optJSONArray("companies").mapObjects(::company)
            .filter { it.id.isNotBlank() && it.name.isNotBlank() }
        val reviews = j.optJSONArray("reviews").mapObjects {
            Review(it.optString("author"), it.optString("score"), it.optString("source"), it.optString("text"))
        }.filter { it.text.isNotBlank() }
        val crew = j.optJSONObject("crew")
        val directors = crew?.optJSONArray("directors").mapStrings()
        val studios = crew?.optJSONArray("studios").mapStrings()
        val runtime = j.optInt("runtime")
        val genres = j.optJSONArray("genres").mapStrings()
        val certification = j.optString("certification").takeIf(String::isNotBlank)
        val similar = related(j, "similar")
        val recommended = related(j, "recommended")
        return Rich(ratings, cast, companies, directors, studios, reviews, runtime, genres,
            certification, similar, recommended)
    }

    internal fun parseCompanyCatalog(txt: String): CompanyCatalog? {
        val j = try { JSONObject(txt) } catch (_: Exception) { return null }
        val c = j.optJSONObject("company") ?: return null
        val company = company(c)
        if (company.id.isBlank() || company.name.isBlank()) return null
        return CompanyCatalog(company, related(j, "movies"), related(j, "series"))
    }

    private fun company(o: JSONObject) = Company(
        o.optString(""), o.optString("name"),
        o.optString("logo").jsonTextOrNull(), o.optString("originCountry").jsonTextOrNull(),
    )

    private fun related(o: JSONObject, key: String): List<Related> =
        o.optJSONArray(key).mapObjects {
            Related(it.optString(""), it.optString("type").ifBlank { "movie" },
                it.optString("name"), it.optString("poster").takeIf(String::isNotBlank),
                it.optString("year"))
        }.filter { it.name.isNotBlank() }

    /** Maps each object element through [f], skipping non-object elements and null results. */
    private fun <T> JSONArray?.mapObjects(f: (JSONObject) -> T?): List<T> {
        if (this == null) return emptyList()
        return (0 until length()).mapNotNull { i -> optJSONObject(i)?.let(f) }
    }

    private fun JSONArray?.mapStrings(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).map { optString(it) }.filter(String::isNotBlank)
    }

    /** Trimmed text, or null when blank or the literal "null". */
    private fun String.jsonTextOrNull(): String? {
        val t = trim()
        return if (t.isBlank() || t.equals("null", ignoreCase = true)) null else t
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
