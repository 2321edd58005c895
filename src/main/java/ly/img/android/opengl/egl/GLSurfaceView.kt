/*
 * Coalesces draw requests into passes on the GL render thread: each pass makes the view's window
 * surface current, calls onDrawGl, swaps and returns to the pbuffer. While attached, the view
 * listens on its state handler so an overlay invalidation posts a redraw; on detach, destroying
 * the window surface is queued on the GL thread.
 */
package ly.img.android.opengl.egl

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Base for a [SurfaceView] that draws with OpenGL ES on the GL render thread and needs a [StateHandler].
 */
abstract class GLSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    SurfaceView(context, attrs, defStyleAttr), StateHandlerContext {

    override val stateHandler: StateHandler = if (isInEditMode) StateHandler(context) else try {
        StateHandler.findInViewContext(context)
    } catch (e: StateHandler.StateHandlerNotFoundException) {
        throw RuntimeException("This view need an ImgLyActivity")
    }

    protected var uiDensity: Float = 0f

    /**
     * Initialized after stateHandler, which it reads; Kotlin runs property initializers in
     * declaration order.
     */
    protected val showState: EditorShowState = stateHandler.getStateModel(EditorShowState::class.java)

    private val eglSurfaceHandler = EGLSurfaceHandler().apply {
        setUiSurface(this@GLSurfaceView)
    }

    private val renderQueued = AtomicBoolean(false)

    private val drawRunnable = Runnable {
        // Cleared before drawing, so a request made during this pass queues a new one instead of
        // being dropped.
        renderQueued.set(false)
        if (eglSurfaceHandler.enable()) {
            onDrawGl()
            eglSurfaceHandler.swapBuffers()
            // Puts the pbuffer back so the window surface is not left current for later events.
            eglSurfaceHandler.disable()
        }
    }

    @WorkerThread
    abstract fun onDrawGl()

    /**
     * Queues a draw pass on the GL render thread. While one is queued, a further request is dropped unless [force].
     */
    @AnyThread
    fun render(force: Boolean) {
        // With force, a second copy can be queued while one is pending.
        if (renderQueued.compareAndSet(false, true) || force) {
            ThreadUtils.glRender.queueEvent(drawRunnable)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        stateHandler.registerSettingsEventListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stateHandler.unregisterSettingsEventListener(this)
        // Runs on the GL thread because EGLSurfaceHandler casts the current thread to GLThread; if
        // no render thread exists, nothing is queued.
        ThreadUtils.getGlRenderIfExists()?.queueEvent {
            eglSurfaceHandler.destroyOldSurface()
        }
    }

    @OnEvent(EditorShowState.Event.UI_OVERLAY_INVALID)
    protected fun onUiOverlayInvalid() {
        postInvalidate()
    }
}
