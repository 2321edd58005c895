package ly.img.android.pesdk.utils

/**
 * Multiplies before dividing to keep precision. The product overflows Long above about 9.2e9
 * samples, and a zero rate throws ArithmeticException.
 */
object PCMAudioData {

    /**
     * Time of the frame at [sampleIndex] in nanoseconds, for example 22050 at 44100 Hz gives 500000000.
     */
    fun sampleIndexToNanoTime(sampleIndex: Long, sampleRate: Int): Long = sampleIndex * 1_000_000_000 / sampleRate
}
