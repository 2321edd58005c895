package ly.img.android.pesdk.audio

import ly.img.android.pesdk.backend.encoder.MultiAudio

internal class PCMChannelConverterGetDataMapper23(private val channelBuffer: ShortArray) : (Int) -> Short {
    override fun invoke(outputChannel: Int): Short =
        // Copy the first two channels and mix all source channels into the third one
        when (outputChannel) {
            // Needs at least two source channels; outputs above 2 are silent.
            0, 1 -> channelBuffer[outputChannel]
            // Output 2 folds all source channels pairwise through mixSample, narrowing to Short
            // after each step.
            2 -> channelBuffer.reduce { acc, channel -> MultiAudio.mixSample(acc, channel).toShort() }
            else -> 0
        }
}
