package ly.img.android.pesdk.backend.views.abstracts

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import androidx.annotation.AnyThread
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.opengl.egl.GLSurfaceView

/**
 * Combination of a [GLSurfaceView] and an overlaying ui layer.
 */
abstract class ImgLyUISurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
  GLSurfaceView(context, attrs, defStyleAttr), SurfaceHolder.Callback {

  /**
   * Set when the surface is destroyed and cleared when a new one is created, so it reflects
   * whether a surface currently exists.
   */
  private val isDestroyed = AtomicBoolean(false)

  protected var willDrawUi = true

  init {
    uiDensity = resources.displayMetrics.density
    setWillNotDraw(false)
    holder.addCallback(this)
  }

  /**
   * Requests a redraw of the opengl layer and, if [willDrawUi] is `true`, of the ui layer.
   */
  @SuppressLint("WrongThread")
  @AnyThread
  fun requestRender() {
    // Calls the base render with false, unlike surfaceCreated which passes true; the ui layer is
    // then redrawn separately.
    super.render(false)
    if (willDrawUi) {
      postInvalidateUi()
    }
  }

  /**
   * A new surface starts empty, so a render is forced right away instead of waiting for the next
   * request.
   */
  override fun surfaceCreated(holder: SurfaceHolder) {
    isDestroyed.set(false)
    render(true)
  }

  override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) = Unit

  override fun surfaceDestroyed(holder: SurfaceHolder) {
    isDestroyed.set(true)
  }

  /**
   * Triggers a redraw of the ui overlay layer.
   *
   * If some data has changed on which the drawing of the ui layer relies on, this method should be called
   * to invalidate the layer and trigger an update.
   */
  @AnyThread
  fun postInvalidateUi() = showState.triggerUiOverlayRedraw()

}
