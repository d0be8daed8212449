/*
 * Lists the native cores a server offers and downloads this device's build of one, keeping it on
 * disk only after its SHA-256 matches the value the server sent. list turns the JSON index into
 * CoreInfo records, while download picks the ABI through deviceAbi, fetches and hashes the bytes,
 * then moves them into the path that localFile computes and isDownloaded later checks. Beyond
 * files under filesDir/cores, no state is kept between calls, so the methods can be called in any
 * order.
 */
package com.torradex.blazingtv

import android.content.Context
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Client side of the core-acquisition service. A downloaded core is only written to
 * its final path after its bytes have been verified against the sha256 the server
 * sends with the download. [deviceAbi] is restricted to [KNOWN_ABIS].
 */
object CoreClient {

    /**
     * ABIs a core may be acquired for. A device whose Build.SUPPORTED_ABIS contains
     * none of these gets no core offered at all.
     */
    val KNOWN_ABIS: List<String> = listOf("armeabi-v7a", "arm64-v8a")

    /**
     * One entry of the server index; absent JSON fields become empty strings, false or 0 through
     * the opt getters, and download never reads this sha256, only the response header.
     */
    data class CoreInfo(
        val name: String,
        val system: String,
        val displayName: String,
        val license: String,
        val abi: String,
        val noGame: Boolean,
        val cachedOnServer: Boolean,
        val sha256: String,
        val size: Int,
    )

    /**
     * download reports every outcome through this type instead of throwing: Ok carries the final
     * verified file, Error a readable reason.
     */
    sealed class DownloadResult {
        data class Ok(val file: File) : DownloadResult()
        data class Error(val message: String) : DownloadResult()
    }

    /** First of the device's supported ABIs (in the device's priority order) that is in [KNOWN_ABIS]. */
    fun deviceAbi(): String? = Build.SUPPORTED_ABIS.firstOrNull { it in KNOWN_ABIS }

    /**
     * Every request URL is built by appending a path to this value, so trimming a trailing slash
     * keeps paths like /cores from doubling it.
     */
    private fun base(): String = "https://fleet.example".trimEnd('/')

    /**
     * Fetch the server's core index. Returns an empty list (never throws) on any
     * network/parse failure.
     */
    fun list(): List<CoreInfo> {
        // A null body from Net.getText yields an empty list, the same as a parse failure below.
        val body = Net.getText("${base()}/cores") ?: return emptyList()
        return try {
            val cores = JSONObject(body).optJSONArray("cores") ?: return emptyList()
            (0 until cores.length()).map { i ->
                val c = cores.getJSONObject(i)
                // displayName falls back to name when blank, so an entry with only "name":"x"
                // shows as "x".
                CoreInfo(
                    name = c.optString("name"),
                    system = c.optString("system"),
                    displayName = c.optString("displayName").ifBlank { c.optString("name") },
                    license = c.optString("license"),
                    abi = c.optString("abi"),
                    noGame = c.optBoolean("noGame"),
                    cachedOnServer = c.optBoolean("cached"),
                    sha256 = c.optString("sha256"),
                    size = c.optInt("size"),
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Where a given core/ABI's verified .so lives on this device. */
    fun localFile(ctx: Context, coreName: String, abi: String = deviceAbi() ?: "unknown"): File =
        File(File(ctx.filesDir, "cores"), "${coreName}_${abi}.so")

    /** True if a non-empty core file for this core/ABI exists on this device. */
    fun isDownloaded(ctx: Context, coreName: String, abi: String = deviceAbi() ?: "unknown"): Boolean {
        val f = localFile(ctx, coreName, abi)
        // Requiring a positive length means a zero-byte file counts as not downloaded.
        return f.exists() && f.length() > 0
    }

    /**
     * Download this device's ABI build for [coreName] and fully verify it:
     *   1. read `X-Core-Sha256` from the response header,
     *   2. sha256 the actual body bytes,
     *   3. accept (write to disk) ONLY if they match.
     * On any mismatch, a missing header, or a network/IO failure, NOTHING is written
     * to the final path and [DownloadResult.Error] is returned.
     */
    fun download(ctx: Context, coreName: String): DownloadResult {
        // Null only when no supported ABI is in KNOWN_ABIS, and the error lists the device's ABIs.
        val abi = deviceAbi()
            ?: return DownloadResult.Error("unsupported device ABI: ${Build.SUPPORTED_ABIS.joinToString()}")
        // Both values are form-encoded, so a core named "a b" is requested as a+b.
        val url = "${base()}/cores/${enc(coreName)}/download?abi=${enc(abi)}"
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            conn.requestMethod = "GET"
            // Reading responseCode sends the request; an early return here still reaches the
            // finally block.
            val code = conn.responseCode
            if (code !in 200..299) {
                return DownloadResult.Error("server returned HTTP $code")
            }
            // A missing header fails closed, exactly like a mismatch.
            val expectedSha = conn.getHeaderField("X-Core-Sha256")
                ?: return DownloadResult.Error("server did not send X-Core-Sha256 — refusing to load unverified native code")
            // The whole body is held in memory so the hashed bytes are exactly the bytes written.
            val body = conn.inputStream.use { it.readBytes() }
            val actualSha = sha256(body)
            // sha256 emits lowercase hex, so ignoring case lets an uppercase header value match.
            if (!actualSha.equals(expectedSha, ignoreCase = true)) {
                return DownloadResult.Error("sha256 mismatch for core '$coreName': expected $expectedSha, got $actualSha")
            }
            val dest = localFile(ctx, coreName, abi)
            dest.parentFile?.mkdirs()
            // Atomic-ish: write to a temp file first, rename into place only after
            // the whole body is already verified.
            val tmp = File(dest.parentFile, dest.name + ".tmp")
            tmp.writeBytes(body)
            if (!tmp.renameTo(dest)) {
                return DownloadResult.Error("could not finalize core file on disk")
            }
            DownloadResult.Ok(dest)
        } catch (e: Exception) {
            // Any thrown failure, including a 10 s connect or 30 s read timeout, becomes an Error.
            DownloadResult.Error("download failed: ${e.message}")
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, giving 64 characters for the 32-byte digest.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Form encoding with UTF-8, applied to both the path segment and the query value.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
