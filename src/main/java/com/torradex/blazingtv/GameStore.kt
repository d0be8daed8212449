/*
 * Fetches a JSON game catalog over HTTP and downloads a chosen game into the app's private
 * "retro/roms" folder. While download streams the response into a ".part" file, it also hashes the
 * bytes with SHA-256. Only when that hash matches the server's X-Game-Sha256 header does it rename
 * the file into place. localFile is the path check used by both isDownloaded and download, and it
 * rejects names that resolve outside the roms folder. Failures come back as an empty list or a
 * Result.Error instead of an exception.
 */
package com.torradex.blazingtv

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Client for the game store. Fetches the catalog, downloads a game,
 * verifies its SHA-256 against the checksum the server sends, and caches
 * it locally.
 */
object GameStore {

    data class Game(
        val id: String,
        val name: String,
        val core: String,
        val license: String,
        val description: String,
        val fileName: String,
        val cachedOnServer: Boolean,
        val sizeBytes: Long,
    )

    sealed class Result {
        data class Ok(val file: File) : Result()
        data class Error(val message: String) : Result()
    }

    /**
     * Trailing slashes are trimmed so that paths such as "/games" join without a doubled slash.
     */
    private fun base() = "https://games.example".trimEnd('/')

    /** Lists the catalog the server delivers. */
    fun list(): List<Game> {
        // A null body from Net.getText gives an empty catalog.
        val body = Net.getText("${base()}/games") ?: return emptyList()
        return try {
            // A missing or non-array "games" key gives an empty list, and any parse error reaches
            // the catch, so one bad entry discards the whole catalog.
            val arr = org.json.JSONObject(body).optJSONArray("games") ?: return emptyList()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // optString returns "" for missing keys. A blank fileName falls back to the id
                // plus ".dat", so id "pong" gives "pong.dat".
                Game(
                    id = o.optString("id"),
                    name = o.optString("name"),
                    core = o.optString("core"),
                    license = o.optString("license"),
                    description = o.optString("description"),
                    fileName = o.optString("fileName").ifBlank { "${o.optString("id")}.dat" },
                    cachedOnServer = o.optBoolean("cached"),
                    sizeBytes = o.optLong("size"),
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Where a downloaded game lands on disk (inside the app's private dir). */
    fun localFile(ctx: Context, game: Game): File {
        val romsDir = File(ctx.filesDir, "retro/roms")
        val file = File(romsDir, game.fileName)
        val base = romsDir.canonicalFile.path
        val target = file.canonicalFile.path
        // Canonical paths resolve "..", so "../x" fails here with IllegalArgumentException. The
        // added separator also stops a sibling like "roms2" from passing the prefix test.
        require(target.startsWith(base + File.separator)) { "game file name points outside the roms directory" }
        return file
    }

    /** True if this game is already on disk with a non-empty file. */
    fun isDownloaded(ctx: Context, game: Game): Boolean = try {
        localFile(ctx, game).let { it.exists() && it.length() > 0 }
    } catch (e: IllegalArgumentException) {
        // A name that escapes the roms folder counts as not downloaded instead of throwing.
        false
    }

    /**
     * Downloads the game into a ".part" file, verifies its SHA-256 against
     * the checksum from X-Game-Sha256, and only then moves it into place.
     * A checksum mismatch deletes the partial file and returns an error.
     */
    fun download(ctx: Context, game: Game, onProgress: ((Int) -> Unit)? = null): Result {
        // The id is URL-encoded so characters like "/" cannot change the request path.
        val url = "${base()}/games/${enc(game.id)}/download"
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            conn.requestMethod = "GET"
            // A non-2xx status returns before any file is created, and finally still disconnects.
            if (conn.responseCode !in 200..299) {
                return Result.Error("server returned HTTP ${conn.responseCode}")
            }

            val expectedSha = conn.getHeaderField("X-Game-Sha256")
                ?: return Result.Error("server did not send X-Game-Sha256 — refusing an unverified file")
            // contentLength is -1 when unknown, which disables progress reporting below.
            val total = conn.contentLength.toLong()

            val out = localFile(ctx, game)
            out.parentFile?.mkdirs()
            // Bytes go to the ".part" file so isDownloaded cannot see an unverified file before
            // the rename.
            val tmp = File(out.parentFile, out.name + ".part")
            val digest = MessageDigest.getInstance("SHA-256")

            conn.inputStream.use { input ->
                FileOutputStream(tmp).use { fos ->
                    val buf = ByteArray(64 * 1024)
                    var read: Int
                    var done = 0L
                    while (input.read(buf).also { read = it } > 0) {
                        digest.update(buf, 0, read)
                        fos.write(buf, 0, read)
                        done += read
                        if (total > 0 && onProgress != null) {
                            // Multiplying before dividing keeps precision, so 32768 of 65536 bytes
                            // reports 50.
                            onProgress(((done * 100) / total).toInt())
                        }
                    }
                }
            }

            // Each byte becomes two lowercase hex digits, giving 64 characters that are compared
            // case-insensitively with the header.
            val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actualSha.equals(expectedSha, ignoreCase = true)) {
                tmp.delete()
                return Result.Error("checksum mismatch — the download was corrupted, nothing was saved")
            }
            if (!tmp.renameTo(out)) {
                return Result.Error("could not finalize the file on disk")
            }
            Result.Ok(out)
        } catch (e: Exception) {
            // This also catches the IllegalArgumentException from localFile.
            Result.Error("download failed: ${e.message}")
        } finally {
            conn?.disconnect()
        }
    }

    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
}
