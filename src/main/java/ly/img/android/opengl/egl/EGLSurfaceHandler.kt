package ly.img.android.opengl.egl

import android.opengl.EGL14
import android.opengl.EGLSurface
import android.view.SurfaceView
import android.view.TextureView
import android.view.View

/**
 * Draws on the EGL window surface of a [TextureView] or [SurfaceView]. Every method but [setUiSurface] runs on a [GLThread].
 */
class EGLSurfaceHandler {

    /**
     * Volatile, because setUiSurface runs on another thread than the GL-thread methods that read
     * it.
     */
    @Volatile
    private var view: View? = null
    private var eglSurface: EGLSurface? = null

    /**
     * Throws ClassCastException when called from any thread that is not a GLThread.
     */
    private val glThread: GLThread
        get() = Thread.currentThread() as GLThread

    fun setUiSurface(view: View?) {
        this.view = view
    }

    /**
     * Makes the view's window surface current, made on first use.
     * @return false while the view has nothing to draw on or EGL makes no surface.
     */
    fun enable(): Boolean {
        val thread = glThread
        val surface = eglSurface ?: run {
            // A TextureView has no surfaceTexture until it is available. Returning false then lets
            // a later enable() try again.
            val window: Any = when (val view = view) {
                is TextureView -> view.surfaceTexture
                is SurfaceView -> view.holder
                else -> null
            } ?: return false
            // EGL_NO_SURFACE means creation failed. Nothing is cached then, so the next call
            // retries.
            EGL14.eglCreateWindowSurface(thread.eglDisplay, thread.eglConfig, window, intArrayOf(EGL14.EGL_NONE), 0)
                ?.takeIf { it != EGL14.EGL_NO_SURFACE } ?: return false
        }
        eglSurface = surface
        return EGL14.eglMakeCurrent(thread.eglDisplay, surface, surface, thread.eglContext)
    }

    fun swapBuffers() {
        EGL14.eglSwapBuffers(glThread.eglDisplay, eglSurface)
    }

    /**
     * Makes the thread's pbuffer current again.
     */
    fun disable() {
        glThread.makePbufferCurrent()
    }

    /**
     * Destroys the window surface; the next [enable] makes a new one.
     */
    fun destroyOldSurface() {
        val surface = eglSurface ?: return
        // Cleared first, so the next enable() creates a new surface.
        eglSurface = null
        // The pbuffer is made current before destroying, so the window surface is no longer
        // current when it goes.
        disable()
        EGL14.eglDestroySurface(glThread.eglDisplay, surface)
    }
}
