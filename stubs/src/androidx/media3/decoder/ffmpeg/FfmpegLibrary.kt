// Stand-in for media3's FFmpeg decoder extension (androidx.media3.decoder.ffmpeg), which no registry
// serves for media3 1.4.1. Its native decoder cannot load on this host, and this says so truthfully:
// not available, no version, no format supported; playback uses the platform decoders alone.
package androidx.media3.decoder.ffmpeg

object FfmpegLibrary {
    /**
     * Always false in this stub, unlike media3, where it turns true once the native library loads.
     */
    fun isAvailable(): Boolean = false

    fun getVersion(): String? = null

    fun supportsFormat(mimeType: String): Boolean = false
}
