/*
 * Renders OpenGL content into a TextureView on a shared GL thread, through an EGLSurfaceHandler
 * bound to this view. render() queues drawRunnable on that thread. The runnable enables the
 * surface, runs setup once, calls onDrawGl and swaps buffers. Two atomic flags merge repeated
 * requests into few draws. Attaching registers the view with the StateHandler; detaching
 * unregisters it and queues surface destruction on the GL thread.
 */
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.WorkerThread
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KProperty
import ly.img.android.opengl.egl.EGLSurfaceHandler
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerContext
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Base for a custom texture view where you need an StateHandler and you want to draw with OpenGL ES
 */
abstract class ImgLyUITextureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
  TextureView(context, attrs, defStyleAttr), StateHandlerContext {
  final override val stateHandler: StateHandler

  protected var uiDensity: Float = 0f

  protected var showState: EditorShowState

  var isAttached: Boolean = false
  private var needSetup: Boolean
  private var needBlocksInit: Boolean

  private var currentThread: GLThread? = null

  /**
   * When no live thread is held, takes ThreadUtils.glRender and flags both setup steps to run
   * again on that thread.
   */
  private fun getThread(): GLThread {
    val thread = currentThread
    return if (thread == null || !thread.isAlive) {
      needBlocksInit = true
      needSetup = true
      ThreadUtils.glRender.also { currentThread = it }
    } else {
      thread
    }
  }

  private val eglSurfaceHandler = EGLSurfaceHandler().apply {
    setUiSurface(this@ImgLyUITextureView)
  }

  @WorkerThread
  abstract fun glSetup(): Boolean
  @WorkerThread
  private fun doSetup(): Boolean {
    // The SetupInit blocks run once per thread, but glSetup is retried on every draw until it
    // returns true.
    var isSetupDone = true
    if (needSetup) {
      if (needBlocksInit) {
        needBlocksInit = false
        setupBlocks.forEach { it.init() }
      }

      isSetupDone = glSetup()
      needSetup = !isSetupDone
    }
    return isSetupDone
  }

  @WorkerThread
  abstract fun onDrawGl()

  /**
   * Runs only while a request is pending. It clears renderInQueue before drawing, so a render()
   * during the draw leads to one follow-up render. Failed setup always re-renders, but a surface
   * that cannot be enabled is retried only while attached.
   */
  private val drawRunnable = Runnable {
    if (renderRequested.compareAndSet(true, false)) {
      renderInQueue.set(false)
      if (eglSurfaceHandler.enable()) {
        if (doSetup()) {
          onDrawGl()
          eglSurfaceHandler.swapBuffers()
          eglSurfaceHandler.disable()
          if (renderInQueue.compareAndSet(true, false)) {
            render()
          }
        } else {
          render()
        }
      } else if (isAttached) {
        render()
      }
    }
  }

  private val renderRequested: AtomicBoolean = AtomicBoolean(false)
  private val renderInQueue: AtomicBoolean = AtomicBoolean(false)
  /**
   * Trigger a render call.
   */
  @AnyThread
  fun render() {
    // Only the caller that flips renderRequested queues the runnable. For example, three calls
    // before the GL thread runs give one queued draw, with renderInQueue set.
    if (renderRequested.compareAndSet(false, true)) {
      getThread().queueEvent(drawRunnable)
    } else {
      renderInQueue.set(true)
    }

  }

  init {
    // Edit mode gets a fresh StateHandler, so the view can show without an editor. Otherwise the
    // handler must be found in the context, or construction fails.
    stateHandler = if (isInEditMode) StateHandler(context) else try {
      StateHandler.findInViewContext(context)
    } catch (e: StateHandler.StateHandlerNotFoundException) {
      throw RuntimeException("This view need an ImgLyActivity")
    }

    uiDensity = resources.displayMetrics.density

    showState = stateHandler.getStateModel(EditorShowState::class.java)

    needSetup = true
    needBlocksInit = true
  }

  protected fun finalize() {
    eglSurfaceHandler.setUiSurface(null)
  }

  /**
   * Each SetupInit adds itself here when constructed, so the blocks run in declaration order.
   */
  private val setupBlocks = mutableListOf<SetupInit<*>>()

  /**
   * Lazy init data class for a single GL thread context.
   *
   * Use it as a property delegate. The init will only be run
   * by the same GlThread context where [glSetup] is called.
   *
   */
  protected inner class SetupInit<T : Any>(internal var initializer: () -> T) {
    // Holds UNINITIALIZED_VALUE until init() runs the initializer on the GL thread.
    private var _value: Any? = UNINITIALIZED_VALUE

    init {
      setupBlocks.add(this@SetupInit)
    }

    val value: T
      get() = _value as T

    override fun toString(): String = value.toString()

    fun init() {
      _value = initializer.invoke()
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value
  }

  /**
   * Object used as an unset indicator in [SetupInit]
   */
  object UNINITIALIZED_VALUE

  @CallSuper
  protected open fun onAttachedToUI(stateHandler: StateHandler?) {
    render()
  }

  @CallSuper
  protected open fun onDetachedFromUI(stateHandler: StateHandler) = Unit

  @CallSuper
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    onAttachedToUI(stateHandler)
    // Set after onAttachedToUI, so the render it queues may see isAttached still false.
    isAttached = true
    stateHandler.registerSettingsEventListener(this)
  }


  @CallSuper
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    isAttached = false
    stateHandler.unregisterSettingsEventListener(this)
    // Queued on the GL thread, so it runs after any draw already queued there.
    getThread().queueEvent {
      eglSurfaceHandler.destroyOldSurface()
    }
    onDetachedFromUI(stateHandler)
  }

  @OnEvent("EditorShowState.RESUME")
  protected fun onEditorResume() {
    // Clears both flags first, so a stale pending request cannot stop this render from being
    // queued.
    post {
      renderRequested.set(false)
      renderInQueue.set(false)
      render()
    }
  }

  companion object {
    private const val TAG = "ImgLyUITextureView"
  }
}
