// Test and start support, not app code: one call brings up the stand-in server (stubs/server) and the
// stand-in network that routes the app's hosts to it. Returns the server's port on 127.0.0.1.
// decoders() gives Robolectric's device the decoders a TV has, which it lacks.
package standin

import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object StandIn {
    fun ensureRunning(): Int = StandInServer.start().also { StandInNetwork.install(it) }

    /** H.264 video and AAC audio decoders, as pass-through codecs (Robolectric forgets them after each test). */
    fun decoders() {
        MediaCodecUtil.clearDecoderInfoCache()
        for (mime in listOf("video/avc", "audio/mp4a-latm")) {
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            if (mime.startsWith("video")) caps.setColorFormats(intArrayOf(0x7F420888))
                .setProfileLevels(arrayOf(1, 2, 8).map { CodecProfileLevel().apply { profile = it; level = 0x10000 } }.toTypedArray())
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("tv.$mime").setCapabilities(caps.build()).build())
            ShadowMediaCodec.addDecoder("tv.$mime", ShadowMediaCodec.CodecConfig(100_000, 100_000) { i, o ->
                val b = ByteArray(i.remaining()).also { i.get(it) }
                if (mime.startsWith("video")) o.put(b)
            })
        }
    }
}
