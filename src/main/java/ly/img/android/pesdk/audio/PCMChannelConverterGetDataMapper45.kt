/*
 * Maps output channel indexes 0 to 6 to samples from a source frame of at least five samples;
 * source index 2 reaches the output only through the full fold at 3.
 */
package ly.img.android.pesdk.audio

import ly.img.android.pesdk.backend.encoder.MultiAudio

internal class PCMChannelConverterGetDataMapper45(private val channelBuffer: ShortArray) : (Int) -> Short {
    override fun invoke(outputChannel: Int) =
        // Copy two channel pairs, mix each pair into 2 and 6, mix all source channels into 3
        when (outputChannel) {
            0 -> channelBuffer[0]
            1 -> channelBuffer[1]
            // This pair result is narrowed to Short only once, by the toShort after the when.
            2 -> MultiAudio.mixSample(channelBuffer[0], channelBuffer[1])
            3 -> channelBuffer.reduce { acc, channel -> MultiAudio.mixSample(acc, channel).toShort() }
            4 -> channelBuffer[3]
            5 -> channelBuffer[4]
            6 -> MultiAudio.mixSample(channelBuffer[3], channelBuffer[4])
            else -> 0
        }.toShort()
}
