package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import ly.img.android.opengl.egl.GLThread

object ThreadUtils {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Read and written only in synchronized members.
     */
    private var glRenderThread: GLThread? = null

    /**
     * A task that is meant to run on the main thread.
     */
    abstract class MainThreadRunnable : Runnable

    /**
     * Runs the runnable now when called on the main thread, else posts it to the main looper.
     */
    @JvmStatic
    fun runOnMainThread(runnable: Runnable) {
        // Runs synchronously on the main thread, so the runnable is not always deferred.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }

    /**
     * The GL render thread, started on first use and replaced when it has died.
     */
    @JvmStatic
    val glRender: GLThread
        /**
         * Synchronized so concurrent callers never start two threads. A thread that has died is
         * replaced by a newly started one.
         */
        @Synchronized get() = glRenderThread?.takeIf { it.isAlive } ?: GLThread().also {
            glRenderThread = it
            it.start()
        }

    @JvmStatic
    @Synchronized
    fun getGlRenderIfExists(): GLThread? = glRenderThread?.takeIf { it.isAlive }
}
