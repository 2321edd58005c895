/*
 * Memory helpers: a garbage-collection request that is merged into a single post on the main
 * thread, and an estimate of the heap that can still be allocated.
 */
package ly.img.android.pesdk.ui.utils

import android.os.Debug
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

object MemoryUtility {
    @JvmStatic
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    private val isGcForced = AtomicBoolean(false)

    /**
     * Schedules a single garbage collection on the main thread; further calls are ignored while one is pending.
     */
    @JvmStatic
    fun forceGC() {
        if (isGcForced.compareAndSet(false, true)) {
            mainHandler.post {
                // The flag is cleared before collecting, so calls made after this point schedule a
                // new run.
                if (isGcForced.compareAndSet(true, false)) {
                    System.gc()
                }
            }
        }
    }

    @JvmStatic
    fun getMaxFreeMemory(): Long {
        val runtime = Runtime.getRuntime()
        val heapSize = runtime.totalMemory()
        val heapRemaining = runtime.freeMemory()
        Debug.getNativeHeapAllocatedSize()
        // With a 256 MB max, a 100 MB heap and 40 MB of it free, used memory is 60 MB and the
        // result is 196 MB.
        return runtime.maxMemory() - (heapSize - heapRemaining)
    }
}
