package ly.img.android.pesdk.backend.model.chunk

import ly.img.android.pesdk.utils.MathUtils

/**
 * A rect of four float edges.
 */
class RelativeRectFast(var left: Float, var top: Float, var right: Float, var bottom: Float) {

    /**
     * Whether [other] is a rect whose edges each differ from these by less than a small tolerance.
     */
    fun similar(other: Any?) = other is RelativeRectFast &&
        MathUtils.numbersAlmostEqual(left, other.left) &&
        MathUtils.numbersAlmostEqual(top, other.top) &&
        MathUtils.numbersAlmostEqual(right, other.right) &&
        MathUtils.numbersAlmostEqual(bottom, other.bottom)
}
