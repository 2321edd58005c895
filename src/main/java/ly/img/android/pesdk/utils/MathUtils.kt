package ly.img.android.pesdk.utils

import kotlin.math.abs

object MathUtils {
    /**
     * An absolute, not relative, difference. Nulls and non-numbers are never equal, even to each
     * other.
     */
    private const val EPSILON = 0.0001

    /**
     * Whether both are numbers whose values differ by less than a small epsilon.
     */
    @JvmStatic
    fun numbersAlmostEqual(a: Any?, b: Any?) = a is Number && b is Number && abs(a.toDouble() - b.toDouble()) < EPSILON
}
