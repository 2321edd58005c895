/*
 * Builds one sample per output channel index for a seven-channel layout from the first two source
 * samples plus a fold over all of them; indexes outside 0 to 6 yield 0.
 */
package ly.img.android.pesdk.audio

import ly.img.android.pesdk.backend.encoder.MultiAudio

internal class PCMChannelConverterGetDataMapper24(private val channelBuffer: ShortArray) : (Int) -> Short {
    override fun invoke(outputChannel: Int): Short =
        // Copy the two source channels to 0-1 and 4-5, mix all source channels into 2, 3 and 6
        when (outputChannel) {
            // channelBuffer must hold at least two samples, or indexing throws; reduce also throws
            // on an empty buffer.
            0, 1 -> channelBuffer[outputChannel]
            2 -> channelBuffer.reduce { acc, channel -> MultiAudio.mixSample(acc, channel).toShort() }
            3 -> channelBuffer.reduce { acc, channel -> MultiAudio.mixSample(acc, channel).toShort() }
            4 -> channelBuffer[0]
            5 -> channelBuffer[1]
            6 -> channelBuffer.reduce { acc, channel -> MultiAudio.mixSample(acc, channel).toShort() }
            else -> 0
        }
}
