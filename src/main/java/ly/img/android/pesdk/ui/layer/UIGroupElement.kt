/*
 * Combines several touchable child elements into one composite element. Touch queries go to the
 * child nearest the touch, measured in pixels. Drawing and contrast changes are forwarded to every
 * child in list order. Whenever the size or the world transform changes, the subclass's onSize is
 * called with the world dimensions, so that it can lay out the children it registered.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import androidx.annotation.MainThread
import ly.img.android.pesdk.utils.TransformedVector
import kotlin.math.min

@MainThread
abstract class UIGroupElement : TouchableUIElement() {

    /**
     * Children in draw order: later entries are painted over earlier ones. On equal touch
     * distance, the earlier entry wins.
     */
    val elements = arrayListOf<TouchableUIElement>()

    init {
        // set to center
        relativePivot[0] = 0.5f
        relativePivot[1] = 0.5f
    }

    /**
     * Returns the receiver, so a child can be created and registered in one expression.
     */
    fun <A : Collection<C>, B : MutableCollection<C>, C> A.alsoAddTo(b: B): A {
        b.addAll(this)
        return this
    }

    /**
     * Only the map's values are added; its keys are dropped.
     */
    fun <A : Map<*, C>, B : MutableCollection<C>, C> A.alsoAddTo(b: B): A {
        b.addAll(this.values)
        return this
    }

    fun <A, B : MutableCollection<A>> A.alsoAddTo(b: B): A {
        b.add(this)
        return this
    }

    fun getTouchedElement(screenPos: FloatArray): TouchableUIElement? {
        return getTouchedElement(screenPos[0], screenPos[1])
    }

    /**
     * The pooled vector is recycled once the lookup is done, so it must not be kept or returned.
     */
    fun getTouchedElement(screenPosX: Float, screenPosY: Float): TouchableUIElement? {
        val pos = obtainLocalToWorldTransformedVector()
        pos.setDestinationPosition(screenPosX, screenPosY)
        val touchedElement = getTouchedElement(pos)
        pos.recycle()
        return touchedElement
    }

    fun getTouchedElement(vectorPos: TransformedVector): TouchableUIElement? {
        // An empty list gives null here, and then null overall.
        val element = elements.minByOrNull { it.getTouchDistanceInPixel(vectorPos) }
        // The nearest child is returned only if it also accepts the touch within its own
        // tolerance.
        return if (element?.isTouchInsideTolerance(vectorPos) == true) element else null
    }

    override fun isTouchInsideTolerance(vectorPos: TransformedVector): Boolean {
        return elements.any { it.canRespondToTouchAt(vectorPos) }
    }

    override fun getTouchDistance(vectorPos: TransformedVector): Float {
        var distance = Float.MAX_VALUE
        // With no children the distance stays Float.MAX_VALUE.
        elements.forEach { distance = min(distance, it.getTouchDistanceInPixel(vectorPos)) }
        return distance
    }

    override fun setSize(width: Float, height: Float) {
        super.setSize(width, height)
        onSize(worldWidth, worldHeight)
    }

    override fun onDirtyWorld() {
        super.onDirtyWorld()
        onSize(worldWidth, worldHeight)
    }

    protected abstract fun onSize(width: Float, height: Float)

    override fun onDraw(canvas: Canvas) {
        // Draw all ui elements
        elements.forEach { it.draw(canvas) }
    }

    override fun makeContrastTo(contrastReferanceColor: Int) {
        super.makeContrastTo(contrastReferanceColor)
        elements.forEach { it.makeContrastTo(contrastReferanceColor) }
    }

    override fun resetContrast() {
        super.resetContrast()
        elements.forEach { it.resetContrast() }
    }

    companion object {
        private var UNIQ_ID = 0

        /**
         * IDs start at 0 and rise by one per call. The counter is shared by every group.
         */
        @JvmStatic
        fun generateID(): Int {
            return UNIQ_ID++
        }
    }
}
