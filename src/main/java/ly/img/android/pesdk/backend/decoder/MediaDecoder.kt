package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer

/**
 * A decoder that reads one track of a media file.
 */
interface MediaDecoder {

    /**
     * Format of the decoded stream.
     */
    fun streamingFormat(): MediaFormat

    /**
     * Reads the next encoded sample into [buffer] and its meta data into [info].
     */
    fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo)

    /**
     * A buffer large enough for one encoded sample.
     */
    fun createSampleBuffer(): ByteBuffer

    /**
     * Decodes the next frame and hands its bytes to [onFrameReached]; false once the stream has ended.
     */
    fun pullNextRawData(onFrameReached: (BufferInfo, ByteArray) -> Unit): Boolean
}
