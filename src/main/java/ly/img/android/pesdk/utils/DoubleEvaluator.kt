package ly.img.android.pesdk.utils

import android.animation.TypeEvaluator

/** Evaluates between any two numbers as Double: `start + fraction * (end - start)`. */
class DoubleEvaluator : TypeEvaluator<Number> {
    /**
     * Both ends may be any Number type. E.g. Int 0 to Long 10 at fraction 0.25 gives 2.5.
     * Fractions outside 0..1 extrapolate.
     */
    override fun evaluate(fraction: Float, startValue: Number, endValue: Number): Double {
        val start = startValue.toDouble()
        return start + fraction * (endValue.toDouble() - start)
    }
}
