/*
 * Decodes one audio track to 16-bit PCM by feeding compressed chunks from a MediaExtractor into a
 * MediaCodec that is created lazily and handing each decoded buffer to a caller callback. Each
 * pull queues input through queueInput and drains one output through drainOutput. drainOutput
 * rewrites timestamps from a running sample counter and wraps the metadata in AudioBufferInfo. The
 * flags inputAvailable and outputAvailable, together with samplesCount, timeToSampleMap and
 * currentFormat, are shared state between pulls, seekTo and initDecoder. seekTo rewinds the
 * extractor, resets the counter and flushes the codec, and release must be called to free the
 * codec and extractor.
 */
package ly.img.android.pesdk.backend.decoder.audio

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.WorkerThread
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.BufferInfo
import ly.img.android.pesdk.backend.decoder.DecoderSupportStatus
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.backend.model.chunk.Releasable
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.convert
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/**
 * Android-SDK's Audio-Driver. This is used to read (parts of) audio files and to work with
 * their data.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
@WorkerThread
class NativeAudioDecoder @Throws(InvalidAudioSource::class) constructor(var source: AudioSource) : MediaDecoder, Releasable {

    /**
     * Makes release idempotent and lets finalize detect instances that were never released.
     */
    private var isReleased = false

    /**
     * Thrown by the constructor when the source yields no extractor or no format info; in the
     * second case the extractor is released first.
     */
    class InvalidAudioSource : IllegalAccessException("Not a valid audio source")

    private var bufferInfo = MediaCodec.BufferInfo()
    /**
     * Turns false once an end-of-stream input has been queued; initDecoder and seekTo set it back
     * to true.
     */
    private var inputAvailable = true
    /**
     * Turns false once the codec emits its end-of-stream output, after which pulls return false
     * until seekTo or a new codec resets it.
     */
    private var outputAvailable = true
    /**
     * Android Extractor which is used to read the audio source
     */
    private var extractor: MediaExtractor = source.createMediaExtractor() ?: throw InvalidAudioSource()

    /**
     * Format object, fetched from the audio source.
     */
    private var currentFormat: AudioSource.FormatInfo = source.fetchFormatInfo() ?: throw InvalidAudioSource().also { extractor.release() }

    /**
     * Reflects currentFormat, which drainOutput replaces when the codec reports its output format,
     * so values read before decoding starts can differ from later ones.
     */
    val format: AudioSource.FormatInfo
        get() = currentFormat

    val bufferSize: Int
        get() = currentFormat.bufferSize

    /**
     * The codec is built by initDecoder on the first read of value and released by forceDestroy in
     * release; seekTo uses getIfExists so it never creates a codec just to flush it.
     */
    private val decoderReference = SingletonReference<MediaCodec>(
        destroy = { it.release() },
        factory = { initDecoder() }
    )

    /**
     * Status of the last decoding process. If this is a [DecoderSupportStatus.isSupported], the
     * driver can read this file. Otherwise, ask the [source] if there is a better driver for
     * the given file.
     */
    var supportStatus: DecoderSupportStatus = if (source.isValidMediaFile()) {
        // Starts here when the source reports a valid media file; getDecoder and the failure path
        // of pullNextRawData move it to more specific states.
        DecoderSupportStatus.CONTAINER_UNSUPPORTED
    } else {
        DecoderSupportStatus.UNKNOWN
    }

    /**
     * Set once the decoder has reported its output format.
     */
    @Volatile
    var streamFormatAvailable = false
    /**
     * Maps an output presentation time in microseconds to the sample index counted at that time,
     * so the counter can be restored exactly after a seek.
     */
    var timeToSampleMap = mutableMapOf<Long, Long>()
    /**
     * Counts decoded frames (one sample per channel); -1 means the position is unknown, as after
     * seekTo, and the next output buffer recomputes it.
     */
    var samplesCount = -1L

    /**
     * Decodes until the output format is known, then rewinds to the start.
     */
    override fun streamingFormat(): MediaFormat {
        // Pulls at most 30 times and discards the data; if no format change arrives by then, the
        // format from the source is returned unchanged.
        if (!streamFormatAvailable) {
            var maxFormatSearch = 30
            while (!streamFormatAvailable && maxFormatSearch-- > 0) {
                pullNextRawData { _, _ -> }
            }
            // Rewinds so the frames consumed while probing are delivered again to later callers.
            seekTo(0)
        }
        return currentFormat.native
    }

    /**
     * Fetch the next sample
     *
     * @param buffer the buffer to put the data to
     * @param info   to fill with meta data
     */
    @SuppressLint("WrongConstant")
    override fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Reads compressed data directly from the extractor, bypassing the codec; because
        // queueInput advances the same extractor, mixing both paths makes each one skip samples.
        val sampleSize = extractor.readSampleData(buffer, 0)
        info.size = sampleSize.butMin(0)
        info.flags = extractor.sampleFlags
        // A negative size marks the end of the track, so the end-of-stream flag is added for the
        // caller.
        if (sampleSize < 0) {
            info.flags = info.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
        }
        info.presentationTimeUs = extractor.sampleTime
        info.offset = 0

        extractor.advance()
    }

    /**
     * Starts a newly configured decoder.
     */
    internal fun initDecoder(): MediaCodec {
        // Also runs when decoderReference recreates the codec.
        val decoder = getDecoder()
        decoder.start()
        // A new codec has taken no input yet, so feeding and draining are re-enabled.
        inputAvailable = true
        outputAvailable = true
        return decoder
    }

    @CallSuper
    @AnyThread
    protected fun finalize() {
        if (!isReleased) {
            Log.e(this::class.java.simpleName, "Leak of resource. You need to call release()")
        }
    }

    /**
     * Copy the decoder output values into the given buffer
     */
    private fun drainOutput(
        firstFrameAfterMicroseconds: Long = -1L,
        lastFrameBeforeMicroseconds: Long = -1L,
        decoder: MediaCodec,
        buffer: Any?,
        drainBytes: Boolean = false,
        onFrameReached: (BufferInfo, Any) -> Unit
    ): Int {
        val bufferInfo = MediaCodec.BufferInfo()
        // The timeout is in microseconds, so the call waits at most 10 ms for output.
        val outputBufIndex = decoder.dequeueOutputBuffer(bufferInfo, DECODER_TIMEOUT)

        if (outputBufIndex >= 0) {
            // After a seek the index is looked up by timestamp, or estimated when unseen: 500000
            // µs at 44100 Hz gives 500000 * 44100 / 1000000 = 22050.
            if (samplesCount < 0) {
                samplesCount = timeToSampleMap[bufferInfo.presentationTimeUs]
                    ?: (bufferInfo.presentationTimeUs * currentFormat.sampleRate / 1000000L)
                Log.i("AudioShift", "Correction after Seek")
            } else if (bufferInfo.size != 0) {
                // Records which sample index this timestamp maps to, so a later seek back to the
                // same time resumes at the same index instead of a rounded estimate. An empty
                // buffer, like the end-of-stream one, holds no sample and is not recorded.
                timeToSampleMap[bufferInfo.presentationTimeUs] = samplesCount
            }

            // The timestamp reported to callers is derived from the sample counter rather than the
            // codec, so consecutive buffers line up without gaps or rounding drift.
            val nextPullTimeInUs = convert(
                PCMAudioData.sampleIndexToNanoTime(
                    samplesCount,
                    currentFormat.sampleRate
                ),
                TimeUnit.NANOSECONDS,
                TimeUnit.MICROSECONDS
            )
            val startIndex = samplesCount
            // Treats each sample as two bytes: a 4096-byte stereo buffer advances the counter by
            // 4096 / 2 / 2 = 1024 frames.
            samplesCount += bufferInfo.size / 2 / currentFormat.channelCount

            if (nextPullTimeInUs != bufferInfo.presentationTimeUs) {
                bufferInfo.presentationTimeUs = nextPullTimeInUs
            }

            val returnCode: Int
            // Empty buffers are never rendered; a negative lower bound or a lower bound of at most
            // zero on the upper side disables that limit. With a first bound of 1000000, every
            // buffer stamped before 1 s is skipped.
            val doRender = bufferInfo.size != 0 &&
                (firstFrameAfterMicroseconds < 0 || bufferInfo.presentationTimeUs >= firstFrameAfterMicroseconds) &&
                (lastFrameBeforeMicroseconds <= 0 || bufferInfo.presentationTimeUs <= lastFrameBeforeMicroseconds)

            if (doRender) {
                val result = decoder.getOutputBuffer(outputBufIndex)?.run {
                    position(bufferInfo.offset)

                    val buff: Any = if (drainBytes) {

                        val bytes = when {
                            // The caller's array is reused only when its length matches exactly;
                            // otherwise a new one is allocated, so callbacks may receive a
                            // different array than was passed.
                            buffer is ByteArray && buffer.size == bufferInfo.size -> buffer
                            else -> ByteArray(bufferInfo.size)
                        }

                        get(bytes)
                        bytes
                    } else {
                        val shorts = when {
                            buffer is ShortArray && buffer.size == bufferInfo.size / 2 -> buffer
                            else -> ShortArray(bufferInfo.size / 2)
                        }

                        // Reinterprets the bytes as shorts in the PCM byte order, yielding one
                        // short per sample, interleaved by channel.
                        order(AudioSource.PCM_BYTE_ORDER)
                            .asShortBuffer()
                            .get(shorts)

                        shorts
                    }
                    // Resets position and limit before the buffer goes back to the codec.
                    clear()
                    buff
                }

                // The data has already been copied, so the codec buffer is returned before the
                // callback runs.
                decoder.releaseOutputBuffer(outputBufIndex, false)
                result?.let {
                    onFrameReached(
                        AudioBufferInfo(
                            bufferInfo,
                            startIndex,
                            currentFormat.sampleRate,
                            currentFormat.channelCount
                        ), it
                    )
                }

                // An end-of-stream buffer that still carries data is delivered first and then
                // reported as the end.
                returnCode = if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    OUTPUT_END
                } else {
                    OUTPUT_FETCHED
                }
            } else {
                // Buffers outside the window are still returned to the codec, and an end-of-stream
                // flag is still reported so callers stop pulling.
                decoder.releaseOutputBuffer(outputBufIndex, false)
                returnCode = if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    OUTPUT_END
                } else {
                    OUTPUT_SKIPPED
                }
            }

            return returnCode
        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d(this::class.java.simpleName, "INFO_OUTPUT_BUFFERS_CHANGED")

            return OUTPUT_EVENT
        } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // Keeps the track index from the previous format info while taking sample rate,
            // channels and the other fields from the codec's output format.
            streamFormatAvailable = true
            currentFormat = AudioSource.parseFormatInfo(decoder.outputFormat, currentFormat.trackIndex)

            return OUTPUT_EVENT
        } else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Log.d(this::class.java.simpleName, "dequeueOutputBuffer timed out! ${source.fetchMetadata().title}")

            // The calling loop in pullNextRawData retries on this code instead of returning.
            return OUTPUT_TIMEOUT
        }

        return OUTPUT_EVENT
    }


    /**
     * Add data to the decoders input buffer.
     */
    private fun queueInput(decoder: MediaCodec): Int {
        // A timeout from dequeueInputBuffer is reported as INPUT_EVENT and any other negative
        // index as INPUT_TIMEOUT; pullNextRawData keeps looping on both without draining.
        val inputBufIndex = decoder.dequeueInputBuffer(DECODER_TIMEOUT)

        if (inputBufIndex >= 0) {
            val dstBuf = decoder.getInputBuffer(inputBufIndex)

            // A missing input buffer queues a chunk of size 0 instead of ending the stream.
            val chunkSize = dstBuf?.run { extractor.readSampleData(this, 0) } ?: 0

            if (chunkSize < 0) {
                // End of stream -- send empty frame with EOS flag set.
                decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)

                return INPUT_END
            } else {
                val presentationTimeUs = extractor.sampleTime
                decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, 0)
                // Advances only after the chunk is queued, so the next call reads the following
                // sample.
                extractor.advance()
            }
            return INPUT_TAKEN
        } else if (inputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return INPUT_EVENT
        }
        return INPUT_TIMEOUT
    }


    override fun createSampleBuffer(): ByteBuffer {
        // Sized from the current format so it can hold one sample returned by pullNextSampleData.
        return ByteBuffer.allocate(currentFormat.bufferSize)
    }

    @Throws(IOException::class)
    override fun pullNextRawData(
        onFrameReached: (BufferInfo, ByteArray) -> Unit
    ): Boolean {
        // Delivers raw PCM bytes with no time window.
        return pullNextRawData(drainBytes = true) { info, data ->
            onFrameReached(info, data as ByteArray)
        }
    }

    @Throws(IOException::class)
    fun pullNextShortData(
        firstFrameAfterMicroseconds: Long = -1L,
        lastFrameBeforeMicroseconds: Long = -1L,
        buffer: ShortArray? = null,
        onFrameReached: (BufferInfo, ShortArray) -> Unit
    ): Boolean {
        // Delivers samples as shorts within the optional time window, reusing buffer when its
        // length fits.
        return pullNextRawData(firstFrameAfterMicroseconds, lastFrameBeforeMicroseconds, buffer, false) { info, data ->
            onFrameReached(info, data as ShortArray)
        }
    }

    @Throws(IOException::class)
    fun pullNextRawData(
        firstFrameAfterMicroseconds: Long = -1L,
        lastFrameBeforeMicroseconds: Long = -1L,
        buffer: Any? = null,
        drainBytes: Boolean,
        onFrameReached: (BufferInfo, Any) -> Unit
    ): Boolean {
        // Reading value creates and starts the codec on the first pull.
        val currentDecoder = decoderReference.value

        var returnCode: Int

        // After an end-of-stream output, calls skip decoding entirely and return false.
        if (outputAvailable) {
            try {
                // Loops until the codec yields a non-timeout output. The loop also continues when
                // input returns an event or timeout, and only end or taken input leads to a drain.
                // Once end of stream has been queued, only the output is drained.
                while (true) {
                    returnCode = if (inputAvailable) queueInput(currentDecoder) else INPUT_END

                    if (returnCode == INPUT_TIMEOUT) {
                        Log.e("Audio", "inputTimeOut ... ${source.fetchMetadata().title}")
                    }

                    // Once end of stream has been queued, no further input is queued.
                    inputAvailable = returnCode != INPUT_END

                    if (returnCode == INPUT_END || returnCode == INPUT_TAKEN) {
                        returnCode = drainOutput(
                            firstFrameAfterMicroseconds,
                            lastFrameBeforeMicroseconds,
                            currentDecoder,
                            buffer,
                            drainBytes,
                            onFrameReached
                        )

                        if (returnCode != OUTPUT_TIMEOUT) {
                            // Returns true while more data may follow. An end-of-stream output
                            // ends the stream, and later calls return false.
                            outputAvailable = returnCode != OUTPUT_END
                            return outputAvailable
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure while the status is DECODING_SUPPORTED or DECODING_CRASHED becomes
                // DECODING_CRASHED, and any other status becomes DECODING_UNSUPPORTED; the
                // exception is rethrown either way.
                supportStatus = when (supportStatus) {
                    DecoderSupportStatus.DECODING_SUPPORTED,
                    DecoderSupportStatus.DECODING_CRASHED -> DecoderSupportStatus.DECODING_CRASHED
                    else -> DecoderSupportStatus.DECODING_UNSUPPORTED
                }
                throw e
            }
        }

        return false
    }


    /**
     * Creates a decoder configured for the current format.
     */
    @WorkerThread
    private fun getDecoder() = try {
        // Configures the codec with no output surface, no crypto and flags 0, for plain buffer
        // decoding.
        MediaCodec.createDecoderByType(currentFormat.mimeType).also {
            it.configure(currentFormat.native, null, null, 0)
            supportStatus = DecoderSupportStatus.CODEC_SUPPORTED
        }
    } catch (e: Exception) {
        supportStatus = DecoderSupportStatus.CODEC_UNSUPPORTED
        throw e
    }

    fun seekTo(
        timeUs: Long,
        mode: Int = MediaExtractor.SEEK_TO_PREVIOUS_SYNC
    ) {
        // Probes the output format first, because sample counting after the seek relies on the
        // decoder's real sample rate and channel count.
        if (!streamFormatAvailable) {
            var maxFormatSearch = 30
            while (!streamFormatAvailable && maxFormatSearch-- > 0) {
                pullNextRawData { _, _ -> }
            }
        }

        // SEEK_TO_PREVIOUS_SYNC lands on a sync sample at or before timeUs, so output can begin
        // earlier than requested; the time window in pullNextShortData can drop that lead-in.
        extractor.seekTo(timeUs, mode)
        samplesCount = -1
        try {
            // Flushing drops input and output already queued for the old position; errors are
            // printed and ignored so the seek still completes.
            decoderReference.getIfExists()?.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Re-enables input and output after an earlier end of stream, so decoding can resume from
        // the new position.
        inputAvailable = true
        outputAvailable = true
    }

    @WorkerThread
    override fun release() {
        if (!isReleased) {
            isReleased = true
            // The codec is destroyed before the extractor that feeds it is released.
            decoderReference.forceDestroy()
            extractor.release()
        }
    }

    private enum class SOURCE_TYPE {
        RESOURCE,
        ASSET,
        URI,
        NONE
    }

    /**
     * Copies the codec's buffer metadata and adds the frame range the buffer covers, so callers
     * can place the data by sample index.
     */
    class AudioBufferInfo(
        info: MediaCodec.BufferInfo,
        firstSampleIndex: Long,
        sampleRate: Int,
        channelCount: Int
    ) : BufferInfo {
        override var size: Int = 0
        override var flags: Int = 0
        override var offset: Int = 0
        override var presentationTimeUs = 0L
        var firstSampleIndex = 0L
        var lastSampleIndex = 0L
        var sampleRate = 0
        var channelCount = 0

        init {
            set(info.offset, info.size, info.presentationTimeUs, info.flags, firstSampleIndex, sampleRate, channelCount)
            this.sampleRate = sampleRate
            this.channelCount = channelCount
        }

        fun set(
            newOffset: Int,
            newSize: Int,
            newTimeUs: Long,
            newFlags: Int,
            newFirstSampleIndex: Long,
            newSampleRate: Int = sampleRate,
            newChannelCount: Int = channelCount
        ) {
            size = newSize
            flags = newFlags
            offset = newOffset
            presentationTimeUs = newTimeUs
            firstSampleIndex = newFirstSampleIndex
            // Inclusive end index: a first index of 1000 with 4096 bytes of stereo data gives 1000
            // + 1024 - 1 = 2023, and an empty buffer gives first - 1.
            lastSampleIndex = newFirstSampleIndex + (newSize / 2 / newChannelCount) - 1
            channelCount = newChannelCount
            sampleRate = newSampleRate
        }
    }

    companion object {
        /**
         * Return codes of queueInput, which pullNextRawData compares against to decide whether to
         * drain output.
         */
        const val INPUT_END = 0
        const val INPUT_TAKEN = 1
        const val INPUT_EVENT = 2
        const val INPUT_TIMEOUT = 3
        const val INPUT_ERROR = 4

        /**
         * Return codes of drainOutput; only OUTPUT_END stops further pulls, and OUTPUT_TIMEOUT
         * makes pullNextRawData loop again.
         */
        const val OUTPUT_END = 1
        const val OUTPUT_FETCHED = 2
        const val OUTPUT_SKIPPED = 3
        const val OUTPUT_EVENT = 4
        const val OUTPUT_TIMEOUT = 5

        /**
         * Timeout in microseconds passed to both dequeue calls, that is 10 ms.
         */
        val DECODER_TIMEOUT = 10000L
    }
}
