/*
 * Tests NumberAnimator.of for each supported numeric type: an Int animation runs on the main
 * looper from start to end in rising order, each type converts the interpolated value its own way,
 * and an unsupported type is refused when the animator is created.
 */
package ly.img.android.pesdk.utils

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.math.BigInteger
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NumberAnimatorTest {

    @Test
    fun intAnimationRunsFromStartToEnd() {
        val values = mutableListOf<Int>()
        NumberAnimator.of<Int>(0, 10) { values += it }.start()
        // Advances the main looper one second so the animation runs to its end value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0, values.first())
        assertEquals(10, values.last())
        assertEquals(values.sorted(), values)
        assertTrue(values.size > 2)
    }

    @Test
    fun eachTypeGetsItsConversionAndOthersAreRefused() {
        val seen = mutableListOf<Any>()
        listOf(
            NumberAnimator.of<Long>(0, 10) { seen += it },
            NumberAnimator.of<Short>(0, 10) { seen += it },
            NumberAnimator.of<Float>(0, 10) { seen += it },
            NumberAnimator.of<Double>(0, 10) { seen += it },
            NumberAnimator.of<Char>(65, 75) { seen += it },
        ).forEach { it.interpolator = null; it.setCurrentFraction(0.25f) }
        // Long and Short round 2.5 up to 3, while Float and Double keep 2.5; Char gives 65 + 2.5 =
        // 67.5, rounded to 68, which is 'D'.
        assertEquals(listOf(3L, 3.toShort(), 2.5f, 2.5, 'D'), seen)

        // BigInteger has no conversion, so creating the animator throws.
        assertThrows(UnsupportedOperationException::class.java) { NumberAnimator.of<BigInteger>(0, 1) {} }
    }
}
