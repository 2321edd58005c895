package ly.img.android.pesdk.audio

import ly.img.android.pesdk.backend.encoder.MultiAudio

/**
 * outputChannel is ignored, so every output channel receives the same mixed sample. reduce throws
 * on an empty buffer.
 */
internal class PCMChannelConverterGetDataMapper61(private val channelBuffer: ShortArray) : (Int) -> Short {
    override fun invoke(outputChannel: Int) =
        // Mixdown all source channels in to 1 and the same to all output channels
        channelBuffer.reduce { acc, channel -> MultiAudio.mixSample(acc, channel).toShort() }
}
