package ly.img.android.pesdk.backend.encoder

/**
 * For example, mixSample(30000, 10000) gives 32767 and mixSample(-30000, -10000) gives -32768.
 */
object MultiAudio {

    /**
     * Mixes two 16-bit samples into one: their sum, clamped to the Short range so loud samples
     * saturate instead of wrapping around.
     */
    fun mixSample(a: Short, b: Short): Int =
        (a + b).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
}
