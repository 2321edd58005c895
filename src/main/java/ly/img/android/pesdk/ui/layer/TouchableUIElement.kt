package ly.img.android.pesdk.ui.layer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import androidx.annotation.ColorInt
import androidx.annotation.MainThread
import ly.img.android.pesdk.utils.TransformedVector

/**
 * An element drawn over a view that can be touched. Its pivot, given as a fraction of its size in [relativePivot],
 * sits at a world (view pixel) position; its local space spans (0, 0) to ([worldWidth], [worldHeight]).
 */
@MainThread
abstract class TouchableUIElement {

    /**
     * Fractions of the size, e.g. (0.5, 0.5) is the centre. Changing these entries does not mark
     * the transform dirty, so they take effect only after the next setPosition or setSize.
     */
    val relativePivot = FloatArray(2)

    /** World position of the pivot, set by [setPosition]. */
    var worldX = 0f
        private set
    var worldY = 0f
        private set
    var worldWidth = 0f
        private set
    var worldHeight = 0f
        private set

    /** Black or white while the element contrasts to a background, null while it draws in its own colour. */
    @ColorInt
    protected var contrastColor: Int? = null
        private set

    /**
     * Starts dirty so the first getLocalToWorld computes the transform.
     */
    private var isWorldDirty = true
    private val localToWorld = Matrix()

    /** Puts the pivot at the world point [x], [y]. */
    fun setPosition(x: Float, y: Float) {
        worldX = x
        worldY = y
        markWorldDirty()
    }

    open fun setSize(width: Float, height: Float) {
        worldWidth = width
        worldHeight = height
        markWorldDirty()
    }

    private fun markWorldDirty() {
        isWorldDirty = true
        onDirtyWorld()
    }

    /** Called each time the element is moved or resized. */
    protected open fun onDirtyWorld() {}

    private fun getLocalToWorld(): Matrix {
        if (isWorldDirty) {
            isWorldDirty = false
            // A pure translation. E.g. pivot (0.5, 0.5), size 100 x 40 at world (200, 100) gives
            // (150, 80), where local (0, 0), the top-left, lands.
            localToWorld.setTranslate(worldX - relativePivot[0] * worldWidth, worldY - relativePivot[1] * worldHeight)
        }
        return localToWorld
    }

    /** Obtains a pooled vector for this element's local-to-world transform; recycle it after use. */
    fun obtainLocalToWorldTransformedVector() = TransformedVector.obtain(getLocalToWorld())

    /** Distance from the touch [vectorPos] to the element's shape, in local units. */
    abstract fun getTouchDistance(vectorPos: TransformedVector): Float

    fun getTouchDistanceInPixel(vectorPos: TransformedVector): Float {
        // The transform is only a translation, so mapRadius leaves the distance unchanged and
        // local units equal pixels.
        return getLocalToWorld().mapRadius(getTouchDistance(vectorPos))
    }

    open fun isTouchInsideTolerance(vectorPos: TransformedVector): Boolean {
        // The limit is inclusive, and 24 dp is 72 px at density 3.0. System density is used, not
        // that of a particular display context.
        return getTouchDistanceInPixel(vectorPos) <= TOUCH_TOLERANCE_IN_DP * Resources.getSystem().displayMetrics.density
    }

    fun canRespondToTouchAt(vectorPos: TransformedVector) = isTouchInsideTolerance(vectorPos)

    fun draw(canvas: Canvas) {
        onDraw(canvas)
    }

    protected abstract fun onDraw(canvas: Canvas)

    /** Draws in black or white, whichever contrasts more with [contrastReferanceColor]. */
    open fun makeContrastTo(@ColorInt contrastReferanceColor: Int) {
        // Contrast ratios (L + 0.05) / 0.05 to black and 1.05 / (L + 0.05) to white are equal at luminance L = 0.179.
        contrastColor = if (Color.luminance(contrastReferanceColor) > 0.179f) Color.BLACK else Color.WHITE
    }

    /** Draws in the element's own colour again. */
    open fun resetContrast() {
        // Makes onDraw use the element's own colour again.
        contrastColor = null
    }

    companion object {
        private const val TOUCH_TOLERANCE_IN_DP = 24f
    }
}
