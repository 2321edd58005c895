/*
 * Ignores bufferPos and returns a mapper that folds all of channelBuffer through
 * MultiAudio.mixSample for every output channel.
 */
package ly.img.android.pesdk.audio

internal class PCMChannelConverterGetDataMapper1(private val channelBuffer: ShortArray) : (Int) -> ((Int) -> Short) {
    override fun invoke(bufferPos: Int) = PCMChannelConverterGetDataMapper11(channelBuffer)
}
