package ly.img.android.pesdk.audio

import ly.img.android.pesdk.backend.encoder.MultiAudio

internal class PCMChannelConverterGetDataMapper35(private val channelBuffer: ShortArray) : (Int) -> Short {
    override fun invoke(outputChannel: Int): Short =
        // Copy the three source channels to 0-2 and 4-6, mix all source channels into 3
        when (outputChannel) {
            // Needs at least three source channels.
            0, 1, 2 -> channelBuffer[outputChannel]
            // Output 3 is the only mixed channel; outputs 4 to 6 repeat sources 0 to 2.
            3 -> channelBuffer.reduce { acc, channel -> MultiAudio.mixSample(acc, channel).toShort() }
            4 -> channelBuffer[0]
            5 -> channelBuffer[1]
            6 -> channelBuffer[2]
            else -> 0
        }
}
