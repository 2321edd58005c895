package ly.img.android.opengl.egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import java.util.concurrent.LinkedBlockingQueue

/**
 * A thread that owns an EGL context and runs queued events on it, in order.
 * While no window surface is current, a 1×1 pbuffer surface is.
 */
class GLThread : Thread("GLThread") {

    /**
     * Unbounded, so queueEvent never blocks the caller.
     */
    private val events = LinkedBlockingQueue<Runnable>()

    internal lateinit var eglDisplay: EGLDisplay
        private set
    internal lateinit var eglConfig: EGLConfig
        private set
    internal lateinit var eglContext: EGLContext
        private set
    private lateinit var pbufferSurface: EGLSurface

    /**
     * Runs the event on this thread, after the events queued before.
     */
    fun queueEvent(event: Runnable) {
        events.put(event)
    }

    override fun run() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // Writes the major version to index 0 and the minor version to index 1.
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1)
        val configs = arrayOfNulls<EGLConfig>(1)
        // 8 bits per RGBA channel, ES 2. Window and pbuffer bits are both required, so one config
        // serves both surface kinds.
        EGL14.eglChooseConfig(
            eglDisplay,
            intArrayOf(
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
            ), 0, configs, 0, 1, IntArray(1), 0
        )
        // configs[0] stays null when no config matches.
        eglConfig = configs[0] ?: throw RuntimeException("No EGL config found")
        eglContext = EGL14.eglCreateContext(
            eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        // 1×1 is enough: the pbuffer only gives the context something to be current on without a
        // window.
        pbufferSurface = EGL14.eglCreatePbufferSurface(
            eglDisplay, eglConfig, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0
        )
        makePbufferCurrent()
        while (true) {
            // take() blocks while the queue is empty. An event that throws ends the loop and the
            // thread.
            events.take().run()
        }
    }

    /**
     * Makes the pbuffer surface current again, called on this thread.
     */
    internal fun makePbufferCurrent() {
        EGL14.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext)
    }
}
