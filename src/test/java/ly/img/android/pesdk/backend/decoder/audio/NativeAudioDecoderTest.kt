/*
 * Runs NativeAudioDecoder under Robolectric on a fake file with one mono 16-bit PCM track of ten
 * samples. The shadows add seeking, sample times, release counts and an optional codec warm-up
 * delay. The tests check decoded chunks with their sample indices and timestamps, raw bytes after
 * seeking back, the support status before and after decoding, single release per resource,
 * draining after end of input, and rejection of a source without an audio track.
 */
package ly.img.android.pesdk.backend.decoder.audio

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.DecoderSupportStatus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** Stand-in for the device's extractor: Robolectric's, plus seekTo, sample times and a release count. */
@Implements(MediaExtractor::class)
class SeekableShadowExtractor : ShadowMediaExtractor() {
    /**
     * Reads Robolectric's per-track byte read positions by reflection, so the field name must
     * match ShadowMediaExtractor's internal field.
     */
    private fun position() = ReflectionHelpers.getField<IntArray>(this, "trackSampleReadPositions")

    /**
     * Moves every track to byte timeUs / 500; for example, 4000 µs becomes byte 8, the start of
     * the second 8-byte buffer.
     */
    @Implementation
    fun seekTo(timeUs: Long, mode: Int) = position().fill((timeUs / US_PER_BYTE).toInt())

    /**
     * Derives the time from track 0's byte position; byte 8 gives 8 × 500 = 4000 µs, the time
     * expected for the chunk that starts at sample 4.
     */
    @Implementation
    fun getSampleTime() = position()[0] * US_PER_BYTE

    @Implementation
    fun release() = releases++

    companion object {
        // Two bytes per sample and 1000 µs per sample give 500 µs per byte.
        const val US_PER_BYTE = 500L // 16-bit mono at 1000 Hz
        // The counters are static and outlive a single test, so the test compares them before and
        // after release rather than against fixed values.
        var releases = 0
    }
}

/** Stand-in for the device's codec: Robolectric's, plus a release count and a warm-up delay. */
@Implements(MediaCodec::class)
class CountingShadowCodec : ShadowMediaCodec() {
    @Implementation
    protected fun native_release() = releases++

    // A real decoder may hold its first inputs before any output comes out.
    @Implementation
    override fun native_dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long) =
        if (warmUpCalls-- > 0) MediaCodec.INFO_TRY_AGAIN_LATER else super.native_dequeueOutputBuffer(info, timeoutUs)

    companion object {
        var releases = 0
        // Each dequeue call decrements this counter; while it is still positive, the call answers
        // try-again-later instead of returning output.
        var warmUpCalls = 0
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SeekableShadowExtractor::class, CountingShadowCodec::class])
class NativeAudioDecoderTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The samples run from -4000 to 5000 in steps of 1000; the 20 bytes hold them in the byte
     * order the decoder reads.
     */
    private val samples = ShortArray(10) { (it * 1000 - 4000).toShort() }
    private val bytes = ByteBuffer.allocate(20).order(AudioSource.PCM_BYTE_ORDER).also {
        it.asShortBuffer().put(samples)
    }.array()

    private fun source(mime: String): AudioSource {
        val uri = Uri.parse("file:///track.$mime")
        // Registers the bytes as the only track of this URI, with the given MIME type, 1000 Hz and
        // one channel.
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(context, uri, null), MediaFormat.createAudioFormat(mime, 1000, 1), bytes
        )
        // Pass-through PCM "decoder" that takes 8 bytes (4 samples) per buffer.
        ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(8, 8) { input, output -> output.put(input) })
        return AudioSource(context, uri)
    }

    @Test
    fun decodesSeeksAndReleasesOnce() {
        val decoder = NativeAudioDecoder(source("audio/raw"))
        // Before anything is decoded the status reads CONTAINER_UNSUPPORTED; after a full pass it
        // must read CODEC_SUPPORTED.
        assertEquals(DecoderSupportStatus.CONTAINER_UNSUPPORTED, decoder.supportStatus)
        val frames = mutableListOf<String>()
        while (decoder.pullNextShortData { info, data ->
                info as NativeAudioDecoder.AudioBufferInfo
                frames += "${info.firstSampleIndex}-${info.lastSampleIndex}@${info.presentationTimeUs}:${data.toList()}"
            }) Unit
        // Buffers of 8 bytes carry 4 samples each, so the ten samples split into 4, 4 and 2; the
        // chunk starting at sample 4 sits at 4000 µs at 1000 Hz.
        assertEquals(
            listOf(
                "0-3@0:[-4000, -3000, -2000, -1000]", "4-7@4000:[0, 1000, 2000, 3000]", "8-9@8000:[4000, 5000]"
            ), frames
        )
        assertEquals(DecoderSupportStatus.CODEC_SUPPORTED, decoder.supportStatus)

        // After seeking back to the start, the concatenated raw bytes must equal the input and
        // start at the same sample indices as before.
        decoder.seekTo(0)
        val raw = ByteArrayOutputStream()
        val firstIndices = mutableListOf<Long>()
        while (decoder.pullNextRawData { info, data ->
                firstIndices += (info as NativeAudioDecoder.AudioBufferInfo).firstSampleIndex
                raw.write(data)
            }) Unit
        assertArrayEquals(bytes, raw.toByteArray())
        assertEquals(listOf(0L, 4L, 8L), firstIndices)

        val codecReleases = CountingShadowCodec.releases
        val extractorReleases = SeekableShadowExtractor.releases
        decoder.release()
        // The second release must not release the codec or the extractor again.
        decoder.release()
        assertEquals(codecReleases + 1, CountingShadowCodec.releases)
        assertEquals(extractorReleases + 1, SeekableShadowExtractor.releases)
    }

    @Test
    fun drainsFramesTheCodecStillHoldsAfterEndOfStream() {
        val decoder = NativeAudioDecoder(source("audio/raw"))
        decoder.pullNextRawData { _, _ -> } // format change
        // One try-again-later answer lets input run ahead of output, so the loop must still drain
        // the held data to get all 20 bytes.
        CountingShadowCodec.warmUpCalls = 1
        val raw = ByteArrayOutputStream()
        while (decoder.pullNextRawData { _, data -> raw.write(data) }) Unit
        assertArrayEquals(bytes, raw.toByteArray())
        decoder.release()
    }

    @Test(expected = NativeAudioDecoder.InvalidAudioSource::class)
    fun uriWithoutAudioTrackIsRejected() {
        // The track's MIME type is not audio, so the constructor must throw.
        NativeAudioDecoder(source("video/avc"))
    }
}
