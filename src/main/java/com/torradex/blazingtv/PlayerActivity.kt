package com.torradex.blazingtv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PlayerActivity : AppCompatActivity() {

    internal var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    internal var startAt: Long = 0L
    private var syncJob: Job? = null
    private var resumeJob: Job? = null

    private var externalSubs: List<SubtitleClient.Track> = emptyList()

    /** All stream candidates, best-first; on a playback error we retry from current+1. */
    private var candidates: List<Candidate> = emptyList()
    private var current = 0

    /** Candidate index the audio-language policy was last applied to (-1 = none yet). */
    private var languageSettledFor: Int = -1

    /** Non-English-audio candidates skipped so far; capped by [MAX_LANGUAGE_SKIPS]. */
    private var languageSkips = 0

    /** Shared HTTP data source factory; each candidate's headers are set on it before it plays. */
    private lateinit var httpFactory: DefaultHttpDataSource.Factory

    /** Live (IPTV) playback has no duration and can't be resumed. */
    private var isLive = false

    /**
     * Dead-source detector: a candidate that is still buffering when the stall
     * timeout fires (while playback is wanted) is abandoned for the next one.
     */
    private val stallHandler = Handler(Looper.getMainLooper())
    private var stallRunnable: Runnable? = null

    /**
     * Whether the current candidate has reached STATE_READY. A live candidate
     * that hasn't yet gets the shorter startup stall timeout. Reset per candidate.
     */
    private var currentWasReady = false

    private var openedAtMs: Long = 0L
    private var candidateStartedAtMs: Long = 0L

    /** Display name saved with Continue Watching progress; may be resolved in the background. */
    @Volatile private var progressName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Telemetry.log("screen_view", mapOf("screen" to "player"))

        openedAtMs = SystemClock.elapsedRealtime()
        val url = intent.getStringExtra(EXTRA_URL)

        // No playable URL: close instead of sitting on a black screen.
        if (url.isNullOrBlank()) {
            Log.w(TAG, "opened with NO url extra — closing before anything can play")
            finish()
            return
        }

        intent.getStringExtra("")
        val position = intent.getLongExtra(EXTRA_POSITION, 0L)
        isLive = intent.getBooleanExtra(EXTRA_LIVE, false)
        progressName = intent.getStringExtra("name").orEmpty()
        resolveProgressName()

        val referrer = intent.getStringExtra(EXTRA_REFERRER)
        val userAgent = intent.getStringExtra(EXTRA_USER_AGENT)
        val headers = mergedHeaders(intent.getBundleExtra(EXTRA_HTTP_HEADERS).toStringMap(), referrer, userAgent)

        val mimeType = intent.getStringExtra(EXTRA_MIME_TYPE)
        val drmScheme = intent.getStringExtra(EXTRA_DRM_SCHEME)
        val drmLicenseUrl = intent.getStringExtra(EXTRA_DRM_LICENSE_URL)
        val drmLicenseHeaders = intent.getBundleExtra(EXTRA_DRM_LICENSE_HEADERS).toStringMap()

        // Full-bleed Media3 surface — entire screen is the video.
        playerView = PlayerView(this).apply {
            useController = true
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
            // Keep the last frame on screen while switching candidates.
            setKeepContentOnPlayerReset(true)
        }
        setContentView(playerView)

        // Immersive / full-screen.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Shared HTTP data source; each candidate's headers are applied in
        // playCandidate. Cross-protocol redirects mean a plain http:// source
        // that redirects to https:// still plays.
        httpFactory = DefaultHttpDataSource.Factory().apply {
            setAllowCrossProtocolRedirects(true)
            // Generous timeouts tolerate slow-but-alive starts and re-buffer lulls.
            setConnectTimeoutMs(30_000)
            setReadTimeoutMs(30_000)
        }

        // Candidates: play the picked source first, then fall back to the rest.
        // Deduplicate by URL+header identity so same-URL/different-header candidates
        // are not dropped.
        val fallbackUrls = intent.getStringArrayListExtra(EXTRA_URL_FALLBACKS).orEmpty()
        val fallbackReferrers = intent.getStringArrayListExtra(EXTRA_FALLBACK_REFERRERS) ?: emptyList()
        val fallbackUserAgents = intent.getStringArrayListExtra(EXTRA_FALLBACK_USER_AGENTS) ?: emptyList()
        val fallbackMimeTypes = intent.getStringArrayListExtra(EXTRA_FALLBACK_MIME_TYPES) ?: emptyList()
        val fallbackDrmSchemes = intent.getStringArrayListExtra(EXTRA_FALLBACK_DRM_SCHEMES) ?: emptyList()
        val fallbackDrmLicenseUrls = intent.getStringArrayListExtra(EXTRA_FALLBACK_DRM_LICENSE_URLS) ?: emptyList()
        val fallbackHeaders = intent.getParcelableArrayListExtra<Bundle>(EXTRA_FALLBACK_HTTP_HEADERS).orEmpty()
        val fallbackDrmHeaders = intent.getParcelableArrayListExtra<Bundle>(EXTRA_FALLBACK_DRM_LICENSE_HEADERS).orEmpty()
        candidates = ArrayList<Candidate>().apply {
            add(Candidate(url, mimeType, headers, drmScheme, drmLicenseUrl, drmLicenseHeaders))
            fallbackUrls.forEachIndexed { index, alternateUrl ->
                add(Candidate(
                    alternateUrl,
                    fallbackMimeTypes.getOrNull(index)?.takeIf { it.isNotBlank() },
                    mergedHeaders(
                        fallbackHeaders.getOrNull(index).toStringMap(),
                        fallbackReferrers.getOrNull(index)?.takeIf { it.isNotBlank() },
                        fallbackUserAgents.getOrNull(index)?.takeIf { it.isNotBlank() }
                    ),
                    fallbackDrmSchemes.getOrNull(index)?.takeIf { it.isNotBlank() },
                    fallbackDrmLicenseUrls.getOrNull(index)?.takeIf { it.isNotBlank() },
                    fallbackDrmHeaders.getOrNull(index).toStringMap()
                ))
            }
        }.distinctBy { candidate ->
            candidate.url + "\n" +
                candidate.headers.entries.sortedBy { it.key }
                    .joinToString("&") { "${it.key}=${it.value}" }
        }

        // Extension renderers (FFmpeg audio) are enabled alongside the platform decoders.
        val renderersFactory = DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        // Log which audio formats the FFmpeg extension can decode on this device.
        Log.w(
            TAG,
            "FFmpeg audio extension: available=${FfmpegLibrary.isAvailable()} " +
                "version=${FfmpegLibrary.getVersion()}" +
                "${FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_E_AC3)}" +
                "${FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_AC3)}" +
                "${FfmpegLibrary.supportsFormat("")} " +
                "truehd=${FfmpegLibrary.supportsFormat(MimeTypes.AUDIO_TRUEHD)}"
        )

        player = ExoPlayer.Builder(this, renderersFactory)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(this)
                    // Route every media request through the shared HTTP factory so
                    // the candidate's headers apply.
                    .setDataSourceFactory(httpFactory)
            )
            .build().also { p ->
                // Preferred audio/subtitle languages for the initial track selection.
                p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                    .setPreferredAudioLanguages("", "")
                    .setPreferredTextLanguages("", "")
                    .build()
                playerView!!.player = p
                p.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        when (state) {
                            Player.STATE_BUFFERING -> {
                                // Only arm while playback is wanted; a paused buffer
                                // is not a dead source.
                                if (p.playWhenReady) armStallTimeout()
                            }
                            Player.STATE_READY -> {
                                currentWasReady = true
                                cancelStallTimeout()
                            }
                            Player.STATE_ENDED -> {
                                // A live source that "ends" almost immediately is a
                                // provider error slate, not a real end; move on.
                                // (VOD ending is normal.)
                                cancelStallTimeout()
                                val playedMs = SystemClock.elapsedRealtime() - candidateStartedAtMs
                                if (isLive && playedMs < MIN_LIVE_PLAY_MS) {
                                    if (!tryNextCandidate("Live source ended.")) giveUp()
                                } else if (!isLive && currentWasReady && playedMs >= MIN_REAL_PLAY_MS) {
                                    // Real finish: report it to the caller.
                                    setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_PLAYED_TO_END, true))
                                    finish()
                                }
                            }
                        }
                    }

                    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                        if (playWhenReady && p.playbackState == Player.STATE_BUFFERING) {
                            armStallTimeout()
                        } else if (!playWhenReady) {
                            cancelStallTimeout()
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        // A failed source moves straight on to the next candidate.
                        Log.e(TAG, "Candidate ${current + 1}/${candidates.size} failed: ${error.errorCodeName}; ${error.cause?.javaClass?.simpleName ?: ""}")
                        Telemetry.log("play_failed", mapOf("" to (intent.getStringExtra("") ?: ""), "source" to "firetv", "code" to error.errorCodeName, "message" to (error.cause?.javaClass?.simpleName ?: "")))
                        if (!tryNextCandidate("Source failed.")) {
                            giveUp()
                        }
                    }

                    override fun onTracksChanged(tracks: Tracks) {
                        // If every video track is unsupported (e.g. HEVC/HDR on a
                        // device without that decoder exposed), this candidate is
                        // unplayable — move to the next instead of a black screen.
                        val videoGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
                        if (videoGroups.isEmpty()) {
                            // Still loading — don't falsely flag the codec.
                            return
                        }
                        val anySupported = videoGroups.any { g -> (0 until g.length).any { i -> g.isTrackSupported(i) } }
                        if (!anySupported) {
                            if (!tryNextCandidate("Video format is not supported.")) {
                                android.widget.Toast.makeText(
                                    this@PlayerActivity,
                                    "This device can't decode any version of this title.",
                                    android.widget.Toast.LENGTH_LONG
                                ).show()
                                finish()
                            }
                            return
                        }
                        // Runs when this candidate's tracks are known.
                        settleLanguage(tracks)
                    }
                })
            }

        progressTicker.postDelayed(progressTick, 15_000L)
        startAt = position

        // VOD with an id: probe the first candidate for a provider error slate and
        // fetch external subtitles off the main thread, then start playback.
        val imdb = intent.getStringExtra("")
        if (!isLive && !imdb.isNullOrBlank()) {
            val subType = intent.getStringExtra("type") ?: "movie"
            Thread {
                val first = candidates.firstOrNull()
                val usable = if (first != null && resolvesToKnownErrorSlate(first)) candidates.drop(1) else candidates
                val found = try {
                    SubtitleClient.forTitle(subType, imdb)
                } catch (_: Exception) {
                    emptyList()
                }
                Log.w(TAG, "preflight done in ${SystemClock.elapsedRealtime() - openedAtMs}${candidates.size}${usable.size} usable, ${found.size} subs")
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        candidates = usable
                        externalSubs = found
                        if (!playCandidate(0)) giveUp()
                    }
                }
            }.start()
            return
        }
        playCandidate(0)
    }

    /**
     * Whether [candidate] is, or redirects to, a provider error slate. Resolver
     * URLs are followed with HEAD requests over HTTPS redirects, at most
     * [MAX_PREFLIGHT_REDIRECTS] hops.
     */
    private fun resolvesToKnownErrorSlate(candidate: Candidate): Boolean {
        var url = try {
            URL(candidate.url)
        } catch (_: Exception) {
            return false
        }
        if (isErrorSlate(url)) return true
        if (!isResolverUrl(url)) return false
        repeat(MAX_PREFLIGHT_REDIRECTS) {
            var connection: HttpURLConnection? = null
            try {
                val conn = (url.openConnection() as HttpURLConnection).also { connection = it }
                conn.requestMethod = "HEAD"
                conn.instanceFollowRedirects = false
                conn.connectTimeout = PREFLIGHT_TIMEOUT_MS
                conn.readTimeout = PREFLIGHT_TIMEOUT_MS
                for ((name, value) in candidate.headers) conn.setRequestProperty(name, value)
                if (conn.responseCode !in 300..399) return false
                val location = conn.getHeaderField("Location") ?: return false
                url = URL(url, location)
                if (!url.protocol.equals("https", ignoreCase = true)) return false
                if (isErrorSlate(url)) {
                    Log.w(TAG, "Skipping provider error slate before playback")
                    return true
                }
                if (!isResolverUrl(url)) return false
            } catch (_: Exception) {
                return false
            } finally {
                connection?.disconnect()
            }
        }
        return false
    }

    private fun isResolverUrl(url: URL): Boolean =
        url.host.endsWith(".elfhosted.com", ignoreCase = true) && url.path.startsWith("/playback/")

    private fun isErrorSlate(url: URL): Boolean =
        url.host.equals("slate.elfhosted.com", ignoreCase = true) ||
            url.path.equals("/slate.m3u8", ignoreCase = true)

    /** Nothing can play: show why (toast) and get out instead of a black screen. */
    private fun giveUp() {
        cancelStallTimeout()
        Log.w(TAG, "GIVE UP — candidates=${candidates.size} current=$current player=${if (player == null) "null" else "built"} subs=${externalSubs.size}")
        android.widget.Toast.makeText(
            this, "Couldn't play this — every source failed.",
            android.widget.Toast.LENGTH_LONG
        ).show()
        finish()
    }

    /**
     * Start candidate [idx]: set its media, restore the resume position, start
     * the progress sync loop and arm the stall timeout. Returns false when there
     * is no player or no such candidate.
     */
    private fun playCandidate(idx: Int): Boolean {
        val p = player ?: return false.also { Log.w(TAG, "playCandidate($idx) refused: the player is null") }
        val c = candidates.getOrNull(idx) ?: return false.also { Log.w(TAG, "playCandidate($idx) refused: only ${candidates.size} candidates") }
        cancelStallTimeout()
        current = idx
        currentWasReady = false
        candidateStartedAtMs = SystemClock.elapsedRealtime()
        httpFactory.setDefaultRequestProperties(c.headers)

        // A separate audio URL is merged with the video; both go through the shared HTTP factory,
        // so the candidate's headers apply, and the video keeps its MIME type, DRM and subtitles.
        val demuxAudioUrl = intent.getStringExtra(EXTRA_AUDIO_URL)
        if (!demuxAudioUrl.isNullOrBlank()) {
            val merged = MergingMediaSource(
                DefaultMediaSourceFactory(this).setDataSourceFactory(httpFactory).createMediaSource(mediaItemFor(c)),
                ProgressiveMediaSource.Factory(httpFactory).createMediaSource(MediaItem.fromUri(android.net.Uri.parse(demuxAudioUrl))),
            )
            p.setMediaSource(merged)
        } else {
            p.setMediaItem(mediaItemFor(c))
        }
        p.prepare()

        // Resume: prefer the server's saved position, else the position handed in. A backup
        // candidate never seeks back behind where the failed one got to, and an earlier
        // candidate's fetch that is still running is dropped.
        if (!isLive) {
            resumeJob?.cancel()
            resumeJob = lifecycleScope.launch(Dispatchers.IO) {
                val base = "".trimEnd(*charArrayOf())
                val imdb = intent.getStringExtra("") ?: ""
                val (code, body) = Net.raw("GET", "$base/api/sync/progress/$imdb", null, emptyMap(), 8_000, 25_000)
                if (code !in 200..299 || body.isNullOrBlank()) {
                    if (startAt > 0) withContext(Dispatchers.Main) { p.seekTo(startAt) }
                    return@launch
                }
                try {
                    val pos = JSONObject(body).optLong("position", -1L)
                    if (pos > 0) {
                        withContext(Dispatchers.Main) { p.seekTo(if (idx > 0) maxOf(pos, startAt) else pos) }
                    } else if (startAt > 0) {
                        withContext(Dispatchers.Main) { p.seekTo(startAt) }
                    }
                } catch (_: Exception) {
                    if (startAt > 0) withContext(Dispatchers.Main) { p.seekTo(startAt) }
                }
            }
        }

        // Push this playthrough's progress to the server every 30 s while active; the previous
        // candidate's loop stops first.
        syncJob?.cancel()
        syncJob = lifecycleScope.launch(Dispatchers.IO) {
            val base = "".trimEnd(*charArrayOf())
            val profileId = ProfileClient.activeProfile?.id ?: "default"
            while (isActive) {
                delay(30_000)
                withContext(Dispatchers.Main) { reportProgress(profileId, base) }
            }
        }

        p.playWhenReady = true
        armStallTimeout()
        return true
    }

    /**
     * Skip to the next candidate (continuing from the current playback position).
     * Returns false if there is no next candidate.
     */
    private fun tryNextCandidate(reason: String? = null): Boolean {
        player?.let { p ->
            val pos = p.currentPosition
            if (pos > 0) startAt = maxOf(startAt, pos)
        }
        val next = current + 1
        if (next >= candidates.size) return false
        if (!reason.isNullOrBlank()) {
            android.widget.Toast.makeText(
                this, "$reason Trying backup ${next + 1}${candidates.size}",
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
        return playCandidate(next)
    }

    private fun armStallTimeout() {
        cancelStallTimeout()
        val idx = current
        val r = Runnable {
            val p = player ?: return@Runnable
            if (current != idx || p.playbackState == Player.STATE_READY) return@Runnable
            if (!p.playWhenReady) return@Runnable   // paused by the user
            if (!tryNextCandidate("Source stalled.")) giveUp()
        }
        stallRunnable = r
        stallHandler.postDelayed(r, stallTimeoutMs(isLive, currentWasReady))
    }

    private fun cancelStallTimeout() {
        stallRunnable?.let { stallHandler.removeCallbacks(it) }
        stallRunnable = null
    }

    /**
     * Audio-language settle for VOD: when all labeled audio tracks of this
     * candidate are non-English, skip to another candidate (a bounded number of
     * times). Otherwise apply the text-track policy once per candidate:
     * subtitles are enabled only when English audio is missing.
     */
    private fun settleLanguage(tracks: Tracks) {
        if (isLive) return
        val p = player ?: return
        val audioGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        if (audioGroups.isEmpty()) return
        val languages = audioGroups.flatMap { group ->
            (0 until group.length).map { i -> group.getTrackFormat(i).language.orEmpty() }
        }
        val labeled = languages.filter { it.isNotBlank() && it != "" }
        val hasEnglish = labeled.any { it.startsWith("") }
        val noEnglishAudio = labeled.isNotEmpty() && !hasEnglish
        if (noEnglishAudio && languageSkips < MAX_LANGUAGE_SKIPS && current + 1 < candidates.size) {
            languageSkips++
            tryNextCandidate()
            return
        }

        if (languageSettledFor == current) return
        languageSettledFor = current
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setPreferredTextLanguages("", "")
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !noEnglishAudio)
            .build()
        if (noEnglishAudio) android.widget.Toast.makeText(
            this, "No English audio in this release — showing English subtitles instead.",
            android.widget.Toast.LENGTH_LONG,
        ).show()
    }

    /** Build the candidate's media item with its MIME type, DRM config and external subtitles. */
    private fun mediaItemFor(c: Candidate): MediaItem {
        val builder = MediaItem.Builder().setUri(android.net.Uri.parse(c.url))
        c.mimeType?.takeIf { it.isNotBlank() }?.let(builder::setMimeType)
        val scheme = when (c.drmScheme?.lowercase()) {
            "clearkey" -> C.CLEARKEY_UUID
            "widevine" -> C.WIDEVINE_UUID
            "playready" -> C.PLAYREADY_UUID
            else -> null
        }
        // DRM is configured only for a known scheme with a license URL.
        c.licenseUrl?.takeIf { scheme != null && it.isNotBlank() }?.let { licenseUrl ->
            builder.setDrmConfiguration(
                MediaItem.DrmConfiguration.Builder(scheme!!)
                    .setLicenseUri(licenseUrl)
                    .setLicenseRequestHeaders(c.licenseHeaders)
                    .build(),
            )
        }
        if (externalSubs.isNotEmpty()) {
            val configs = externalSubs.map { t ->
                MediaItem.SubtitleConfiguration.Builder(android.net.Uri.parse(t.url))
                    .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                    .setLanguage(t.lang.takeIf { it.isNotBlank() })
                    .setLabel(t.label)
                    .build()
            }
            builder.setSubtitleConfigurations(configs)
        }
        return builder.build()
    }

    /** Extract a Bundle of strings into a header map, dropping blank values. */
    private fun Bundle?.toStringMap(): Map<String, String> =
        if (this == null) emptyMap() else keySet().mapNotNull { k ->
            getString(k)?.takeIf { it.isNotBlank() }?.let { k to it }
        }.toMap()

    /**
     * Merge the supplied headers with the optional Referer/User-Agent,
     * replacing any existing header of the same name regardless of case.
     * Blank values never overwrite supplied headers.
     */
    private fun mergedHeaders(
        supplied: Map<String, String>,
        referrer: String?,
        userAgent: String?
    ): Map<String, String> = supplied.toMutableMap().also { headers ->
        putCanonicalHeader(headers, "Referer", referrer)
        putCanonicalHeader(headers, "User-Agent", userAgent)
    }

    private fun putCanonicalHeader(headers: MutableMap<String, String>, name: String, value: String?) {
        if (value.isNullOrBlank()) return
        headers.keys.firstOrNull { it.equals(name, true) }?.let(headers::remove)
        headers[name] = value
    }

    override fun onPause() {
        super.onPause()
        // Save the position as soon as the player leaves the foreground.
        saveProgress()
    }

    override fun onStop() {
        super.onStop()
        cancelStallTimeout()
        progressTicker.removeCallbacks(progressTick)
        saveProgress()
        player?.pause()
    }

    // Back from onStop: playback and the periodic resume write start again.
    override fun onRestart() {
        super.onRestart()
        progressTicker.postDelayed(progressTick, 15_000L)
        player?.play()
    }

    override fun onDestroy() {
        player?.release()
        player = null
        super.onDestroy()
    }

    /**
     * Periodic resume write while playing, for kills where no lifecycle callback
     * fires. Armed in onCreate and onRestart, removed in onStop.
     */
    private val progressTicker = Handler(Looper.getMainLooper())
    private val progressTick = object : Runnable {
        override fun run() {
            saveProgress()
            progressTicker.postDelayed(this, 15_000L)
        }
    }

    /**
     * Persist the current playback position to [Progress] so Continue Watching picks
     * it up locally. No-op for live TV, a position under 10 s, nearly finished
     * playback, or a missing id.
     */
    private fun saveProgress() {
        if (isLive) return
        val p = player ?: return
        val imdb = intent.getStringExtra("") ?: return
        val position = p.currentPosition
        val duration = p.duration.coerceAtLeast(0)
        if (position < 10_000L) return
        if (duration > 0 && position > duration * 0.95) return  // finished — not resumable
        Progress.save(
            this,
            Progress.Entry(
                imdb,
                intent.getStringExtra("type") ?: "movie",
                progressName,
                intent.getStringExtra("poster"),
                intent.getStringExtra(EXTRA_URL).orEmpty(),
                position,
                duration,
            ),
        )
    }

    /** Resolve a better display name in the background when the supplied one needs it. */
    private fun resolveProgressName() {
        if (isLive) return
        val imdb = intent.getStringExtra("") ?: return
        val type = intent.getStringExtra("type") ?: "movie"
        val supplied = progressName
        if (!Progress.needsNameResolution(imdb, supplied)) return
        val context = applicationContext
        Thread(
            { progressName = Progress.resolveName(context, type, imdb, supplied) },
            "player-title-resolver"
        ).start()
    }

    /**
     * Show a dialog to switch audio/subtitle tracks mid-stream. Only tracks the
     * device can actually render are offered.
     */
    private fun showTrackDialog() {
        val p = player ?: return
        val tracks = p.currentTracks

        data class Entry(val label: String, val select: () -> Unit)
        val entries = mutableListOf<Entry>()

        tracks.groups.forEach { group ->
            val type = group.type
            if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT) return@forEach
            val kind = if (type == C.TRACK_TYPE_AUDIO) "Audio" else "Subtitle"
            for (i in 0 until group.length) {
                if (!group.isTrackSupported(i)) continue
                val fmt = group.getTrackFormat(i)
                val name = trackLabel(fmt, i, kind)
                val selected = if (group.isTrackSelected(i)) "" else ""
                entries.add(Entry("$kind: $name$selected") {
                    p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(type, false)
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                        .build()
                })
            }
        }

        // "Off" entry for subtitles.
        if (tracks.groups.any { it.type == C.TRACK_TYPE_TEXT }) {
            entries.add(Entry("Subtitles: Off") {
                p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
            })
        }

        // Text tracks this device can't render (e.g. PGS image subs) would
        // otherwise be invisible. Count them and say so rather than omit.
        val unsupportedText = tracks.groups.count { g ->
            g.type == C.TRACK_TYPE_TEXT && (0 until g.length).none { g.isTrackSupported(it) }
        }

        if (entries.isEmpty()) {
            val msg = if (unsupportedText > 0)
                "This release's subtitles are image-based (PGS) and this player can't display them. Go back and pick another source for subtitles."
            else
                "This stream carries only one audio track and no subtitles."
            android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_LONG).show()
            return
        }
        if (unsupportedText > 0) {
            entries.add(Entry("($unsupportedText image-based subtitle track(s) not supported)") { })
        }

        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Audio & Subtitles")
            .setItems(entries.map { it.label }.toTypedArray()) { _, which -> entries[which].select() }
            .show()
    }

    private fun trackLabel(fmt: Format, index: Int, kind: String): String {
        val lang = fmt.language?.takeIf { it.isNotBlank() && it != "" }
        val name = fmt.label
        val codec = fmt.codecs?.substringBefore('.')
        return listOfNotNull(name, lang?.uppercase(), codec).ifEmpty {
            listOf("$kind ${index + 1}")
        }.joinToString("")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_INFO,
            KeyEvent.KEYCODE_CAPTIONS -> { showTrackDialog(); return true }
        }
        return super.onKeyDown(keyCode, event)
    }

    private data class Candidate(
        val url: String,
        val mimeType: String?,
        val headers: Map<String, String>,
        val drmScheme: String?,
        val licenseUrl: String?,
        val licenseHeaders: Map<String, String>,
    )

    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_MIME_TYPE = "mimeType"
        const val EXTRA_REFERRER = "referrer"
        const val EXTRA_USER_AGENT = "userAgent"
        const val EXTRA_HTTP_HEADERS = "httpHeaders"
        const val EXTRA_DRM_SCHEME = "drmScheme"
        const val EXTRA_DRM_LICENSE_URL = "drmLicenseUrl"
        const val EXTRA_DRM_LICENSE_HEADERS = "drmLicenseHeaders"
        const val EXTRA_LIVE = "live"
        /** Parallel per-fallback values for the same retry list as [EXTRA_URL_FALLBACKS]. */
        const val EXTRA_FALLBACK_REFERRERS = "fallbackReferrers"
        const val EXTRA_FALLBACK_USER_AGENTS = "fallbackUserAgents"
        const val EXTRA_FALLBACK_MIME_TYPES = "fallbackMimeTypes"
        const val EXTRA_FALLBACK_DRM_SCHEMES = "fallbackDrmSchemes"
        const val EXTRA_FALLBACK_DRM_LICENSE_URLS = "fallbackDrmLicenseUrls"
        const val EXTRA_FALLBACK_HTTP_HEADERS = "fallbackHttpHeaders"
        const val EXTRA_FALLBACK_DRM_LICENSE_HEADERS = "fallbackDrmLicenseHeaders"
        const val EXTRA_URL_FALLBACKS = "urlFallbacks"
        const val EXTRA_POSITION = "position"
        /** Result extra set when playback reached its natural end. */
        const val EXTRA_PLAYED_TO_END = "playedToEnd"
        /** Optional separate audio stream merged with the video. */
        const val EXTRA_AUDIO_URL = "audioUrl"

        private const val TAG = "BlazingPlayer"
        /** How many non-English-audio candidates the language settle skips before settling anyway. */
        private const val MAX_LANGUAGE_SKIPS = 3
        /** A live candidate ending sooner than this counts as an error slate. */
        private const val MIN_LIVE_PLAY_MS = 30_000L
        /** A VOD candidate must have played at least this long for its end to count as watched. */
        private const val MIN_REAL_PLAY_MS = 60_000L
        /** Connect/read timeout for the error-slate HEAD probe. */
        private const val PREFLIGHT_TIMEOUT_MS = 2_500
        /** Redirect hops the error-slate probe follows at most. */
        private const val MAX_PREFLIGHT_REDIRECTS = 3

        /** Stall timeout: a live candidate that never reached READY gets less time. */
        internal fun stallTimeoutMs(isLive: Boolean, hasBeenReady: Boolean): Long =
            if (!hasBeenReady && isLive) 20_000L else 30_000L
    }
}
