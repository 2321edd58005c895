package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.nio.ByteOrder

/**
 * An audio file, read from the first audio track of [uri].
 */
class AudioSource(private val context: Context, private val uri: Uri) {

    class Metadata(val title: String?)

    /**
     * Format of the track [trackIndex], read from the keys of [native].
     */
    class FormatInfo(val native: MediaFormat, val trackIndex: Int) {
        val mimeType: String = native.getString(MediaFormat.KEY_MIME) ?: ""
        /**
         * getInteger throws when the key is missing, so the track format must carry both sample
         * rate and channel count.
         */
        val sampleRate: Int = native.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val channelCount: Int = native.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

        /**
         * Max input size when the format sets it, else one second of 16-bit PCM.
         */
        val bufferSize: Int = if (native.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            native.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
        } else {
            // One second of 16-bit PCM. For example, 44100 Hz stereo gives 44100 × 2 × 2 = 176400
            // bytes.
            sampleRate * channelCount * 2
        }
    }

    private fun openExtractor(): MediaExtractor? {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(context, uri, null)
            extractor
        } catch (e: Exception) {
            extractor.release()
            null
        }
    }

    /**
     * The first track whose mime starts with "audio/", or -1 when there is none.
     */
    private fun MediaExtractor.audioTrackIndex(): Int = (0 until trackCount).firstOrNull {
        getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
    } ?: -1

    /**
     * A new extractor on the uri with its first audio track selected, null when there is none.
     */
    fun createMediaExtractor(): MediaExtractor? {
        val extractor = openExtractor() ?: return null
        val trackIndex = extractor.audioTrackIndex()
        return if (trackIndex >= 0) {
            // The caller owns the returned extractor and must release it.
            extractor.selectTrack(trackIndex)
            extractor
        } else {
            extractor.release()
            null
        }
    }

    /**
     * Format of the first audio track, null when there is none.
     */
    fun fetchFormatInfo(): FormatInfo? {
        val extractor = openExtractor() ?: return null
        try {
            val trackIndex = extractor.audioTrackIndex()
            return if (trackIndex >= 0) parseFormatInfo(extractor.getTrackFormat(trackIndex), trackIndex) else null
        } finally {
            // Released even when reading the format throws.
            extractor.release()
        }
    }

    /**
     * Only checks that the source opens, not that it holds an audio track.
     */
    fun isValidMediaFile(): Boolean {
        val extractor = openExtractor() ?: return false
        extractor.release()
        return true
    }

    fun fetchMetadata(): Metadata {
        val retriever = MediaMetadataRetriever()
        // The title is null when there is none or when reading fails. The retriever is always
        // released.
        val title = try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
        return Metadata(title)
    }

    companion object {
        /**
         * The byte order MediaCodec writes PCM in.
         */
        @JvmField
        val PCM_BYTE_ORDER: ByteOrder = ByteOrder.nativeOrder()

        fun parseFormatInfo(format: MediaFormat, trackIndex: Int) = FormatInfo(format, trackIndex)
    }
}
