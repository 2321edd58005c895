/*
 * Animates between numeric values with a Double evaluator and hands each frame to a callback,
 * converted to the numeric type T the caller asks for. The reified T is checked once, when the
 * animator is built, to pick a converting update listener. An unsupported T throws before any
 * listener is attached. The second overload only reorders parameters so the callback can trail the
 * values.
 */
package ly.img.android.pesdk.utils

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * A simple class to hide the number type conversions of a Double evaluator in one class
 */
object NumberAnimator {

    /**
     *
     * Run Double animation from [values]
     *
     * @throws UnsupportedOperationException if there is no Number evaluator for your class
     */
    inline fun <reified T : Any> of(
        noinline onChange: (T) -> Unit,
        vararg values: Number
    ): ValueAnimator {
        // The animator is returned unstarted, so the caller must call start(). Every listener
        // below casts animatedValue to Double, so the evaluator has to yield Doubles.
        return ObjectAnimator.ofObject(DoubleEvaluator(), *values).apply {
            // The branch is chosen by T's KClass at build time, not on each frame.
            val onUpdate: (ValueAnimator) -> Unit = when (T::class) {
                // roundToInt rounds ties upward, so 2.5 gives 3 and 2.4 gives 2.
                Int::class -> {
                    @Suppress("UNCHECKED_CAST")
                    { anim: ValueAnimator ->
                        val animatedValue = anim.animatedValue as Double
                        onChange(
                            animatedValue.roundToInt() as T
                        )
                    }
                }

                // The rounded Int becomes a UTF-16 code unit, since toChar keeps only its low 16
                // bits.
                Char::class -> {
                    @Suppress("UNCHECKED_CAST")
                    { anim: ValueAnimator ->
                        val animatedValue = anim.animatedValue as Double
                        onChange(
                            animatedValue.roundToInt().toChar() as T
                        )
                    }
                }

                // roundToLong keeps values beyond the Int range from being clamped.
                Long::class -> {
                    @Suppress("UNCHECKED_CAST")
                    { anim: ValueAnimator ->
                        val animatedValue = anim.animatedValue as Double
                        onChange(
                            animatedValue.roundToLong() as T
                        )
                    }
                }

                // This rounds to Int and then truncates to 16 bits, so 40000.0 wraps to -25536.
                Short::class -> {
                    @Suppress("UNCHECKED_CAST")
                    { anim: ValueAnimator ->
                        val animatedValue = anim.animatedValue as Double
                        onChange(
                            animatedValue.roundToInt().toShort() as T
                        )
                    }
                }

                // No rounding is done here; only precision is narrowed.
                Float::class -> {
                    @Suppress("UNCHECKED_CAST")
                    { anim: ValueAnimator ->
                        val animatedValue = anim.animatedValue as Double
                        onChange(
                            animatedValue.toFloat() as T
                        )
                    }
                }

                Double::class -> {
                    @Suppress("UNCHECKED_CAST")
                    { anim: ValueAnimator ->
                        onChange(
                            (anim.animatedValue as Double) as T
                        )
                    }
                }

                else -> throw UnsupportedOperationException()
            }

            // On each frame the converter picked above runs and then passes its value to onChange.
            addUpdateListener(onUpdate)
        }

    }

    /**
     * Create an animation by Double evaluator from [values] to [onChange] the SubType [T] value
     */
    inline fun <reified T : Any> of(vararg values: Number, noinline onChange: ((T) -> Unit)) =
        of(onChange, *values)
}
