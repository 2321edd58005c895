package ly.img.android.pesdk.kotlin_extension

/**
 * The value, but at least [min].
 */
fun Int.butMin(min: Int): Int = if (this < min) min else this
