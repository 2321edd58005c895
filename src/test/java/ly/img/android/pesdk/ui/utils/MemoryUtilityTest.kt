/*
 * Tests MemoryUtility's free-memory estimate against Runtime and checks that forced collections
 * are posted to the main looper one at a time.
 */
package ly.img.android.pesdk.ui.utils

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MemoryUtilityTest {

    @Test
    fun maxFreeMemoryIsMaxLessHeapInUse() {
        val runtime = Runtime.getRuntime()
        // Free space is the maximum heap less the heap in use; the 4e6-byte tolerance absorbs
        // allocations between the two reads.
        val expected = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        assertEquals(expected.toDouble(), MemoryUtility.getMaxFreeMemory().toDouble(), 4e6)
    }

    @Test
    fun forceGcPostsOneCollectionUntilItRan() {
        val mainLooper = shadowOf(Looper.getMainLooper())
        MemoryUtility.forceGC()
        // A second call while the first is still pending posts nothing more; once that task has
        // run, a new call posts again.
        MemoryUtility.forceGC()
        assertFalse(mainLooper.isIdle)
        mainLooper.runOneTask()
        assertTrue(mainLooper.isIdle)
        MemoryUtility.forceGC()
        assertFalse(mainLooper.isIdle)
        mainLooper.idle()
    }
}
